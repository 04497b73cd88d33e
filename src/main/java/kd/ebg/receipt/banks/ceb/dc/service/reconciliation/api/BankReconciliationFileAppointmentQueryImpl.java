/*
 * Asks the bank for the outcome of an earlier statement-file reservation and, once it is ready,
 * returns where the produced files can be fetched. pack reads the ClientBchID and ClientPchID
 * identifiers from the request's params map and sends them under transaction code b2e004037 with a
 * freshly generated sequence number. configFactory sets the b2e004037 endpoint URI, using the user
 * ID and password from the login-scoped config. parse maps the bank's Status value onto a result:
 * a list of file name and path pairs for 0, and a ReceiptException for every other value. Status 2
 * (pending) and status 3 (no records) each get their own message.
 */
package kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.OFDPacker;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.OFDParse;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.ReceiptQueryInfo;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * 银行回单预约回单下载结果查询请求
 *
 */
public class BankReconciliationFileAppointmentQueryImpl extends AbstractBankReconciliationImpl implements IBankReconciliation {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationFileAppointmentQueryImpl.class);

    @Override
    public String pack(BankReconciliationRequest request) {
        // The config is built per call from the current context's bank login; here it is used only
        // to read the CIF number.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig commConfig = EBConfigBuilder.getInstance()
                .buildConfig(CebDCCommConfig.class, bankLoginId);

        request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);

        Map<String,Object> paramsMap = request.getParamsMap();
        // These identifiers must be present in the params map; a missing one is passed on as null.
        String clientBchID = (String) paramsMap.get("ClientBchID");
        String clientPchID = (String) paramsMap.get("ClientPchID");

        String cifNo = commConfig.getCifNo();
        // Unlike the reservation request, seqNo is generated here from the CIF number, the
        // formatted transaction date and a value from Sequence.gen16Sequence, so each call sends a
        // new value.
        String seqNo = cifNo + transDateStr + Sequence.gen16Sequence();
        // This batch ID belongs to the query itself. It is separate from the reservation's
        // ClientPchID, which goes into the body on its own.
        String clientPatchID = seqNo + "0001";//客户端的批次号

        Element headElement = OFDPacker.buildHead("b2e004037", seqNo);
        Element transContentElement = OFDPacker.buildB2e004037TransContent(clientPatchID,clientBchID,clientPchID);
        Element systemHeadElement = OFDPacker.buildSystemHead();

        String requestToXml = OFDPacker.requestToXml(systemHeadElement, headElement, transContentElement);

        return requestToXml;
    }

    @Override
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        request.getAccNo();
        LocalDate transDate = request.getTransDate();
        LocalDateUtil.formatDate(transDate);

        Document document = JDomUtils.str2DocGBK(responseStr);
        Element root = document.getRootElement();
        // Error replies are handled by OFDParse before the body is read.
        OFDParse.handleErrorResponse(root, "b2e004037");

        Element transContentElement = OFDParse.getUnNullChildElement(root, "TransContent");
        // ReturnCode and ReturnMsg are read up front only for the failure messages; success is
        // decided by Status alone, never by ReturnCode.
        String returnCode = OFDParse.getChildText(transContentElement, "ReturnCode");
        String returnMsg = OFDParse.getChildText(transContentElement, "ReturnMsg");

        String status = OFDParse.getChildText(transContentElement, "Status");//审批状态状态码 0：经办成功 1：经办失败 2：待处理 3：无对账单记录
        if(Objects.equals(status,"0")){
            Element batchRespListElement = OFDParse.getUnNullChildElement(transContentElement, "BatchRespList");
            // Every child of BatchRespList is taken as one file entry, whatever its tag name. An
            // empty list still gives a successful response with no files.
            List<Element> batchRespList = batchRespListElement.getChildren();

            List<ReceiptQueryInfo> receiptQueryInfoList = new ArrayList<>(16);
            for(int i = 0;i<batchRespList.size();i++){
                Element element = batchRespList.get(i);
                // These values are the same ones that BankOFDReconciliationFileDownloadImpl reads
                // as its fileName and filePath parameters.
                String fileName = OFDParse.getChildText(element, "FileName");//文件名
                String filePath = OFDParse.getChildText(element, "FilePath");//文件路径

                ReceiptQueryInfo receiptQueryInfo = new ReceiptQueryInfo();
                receiptQueryInfo.setFileName(fileName);
                receiptQueryInfo.setFilePath(filePath);
                receiptQueryInfoList.add(receiptQueryInfo);
            }
            // A null text for either field is stored as it is; no entry is checked or skipped.
            return BankReconciliationResponseEB.success(receiptQueryInfoList);

        }else if(Objects.equals(status,"1")){
            // Statuses 1, 2 and 3 each end in a ReceiptException. Status 2 uses the message of
            // RetryErrorEnum's BANK_PROCESSING entry instead of the bank's text.
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("b2e004037接口返回错误：错误码:",
                    "BankReconciliationFileAppointmentQueryImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnCode).append("。");
            errorMsg.append(ResManager.loadKDString("错误描述：", "BankReconciliationFileAppointmentQueryImpl_1",
                    "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnMsg).append("。");
            throw new ReceiptException(errorMsg.toString());
        }else if(Objects.equals(status,"2")){
            //待处理
            throw new ReceiptException(RetryErrorEnum.BANK_PROCESSING.getMsg());
        }else if(Objects.equals(status,"3")){
            // An empty statement is reported as an exception too, with only the localized text
            // marking it apart from a failure.
            throw new ReceiptException(ResManager
                    .loadKDString("无对账单记录", "BankReconciliationFileAppointmentQueryImpl_2", "ebg-receipt-banks-ceb-dc", new Object[0]));
        }

        // Any other Status, including a missing one read as null, ends here with the same message
        // as status 1.
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(ResManager.loadKDString("b2e004037接口返回错误：错误码:",
                "BankReconciliationFileAppointmentQueryImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnCode).append("。");
        errorMsg.append(ResManager.loadKDString("错误描述：", "BankReconciliationFileAppointmentQueryImpl_1",
                "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnMsg).append("。");
        throw new ReceiptException(errorMsg.toString());
    }


    @Override
    public String getDeveloper() {
        return "LV";
    }

    @Override
    public String getBizCode() {
        return "b2e004037";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行银行回单文件下载请求", "BankReconciliationFileAppointmentQueryImpl_3",
                "ebg-receipt-banks-ceb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig commConfig = EBConfigBuilder.getInstance()
                .buildConfig(CebDCCommConfig.class, bankLoginId);
        String cipher = commConfig.getCipher();
        String userId = commConfig.getUserID();
        StringBuilder uriBuilder = new StringBuilder();
        // Unlike the reservation endpoint, no Sigdata parameter is added to this URI.
        uriBuilder.append("/ent/b2e004037.do?");
        uriBuilder.append("usrID=").append(userId);
        uriBuilder.append("&userPassword=").append(cipher);
        factory.setUri(uriBuilder.toString());
        factory.setHttpHeader("Content-Type","application/xml");
    }
}
