/*
 * Polls the bank with transaction b2e004034 for the state of a receipt-file booking and, once it
 * is ready, lists the files to download. pack builds the XML request from the ClientBchID and
 * ClientPchID in the request's params map plus a freshly generated sequence number. configFactory
 * sets a URI that carries only the user id and the cipher. parse maps the Status field either to a
 * list of ReceiptQueryInfo, each holding the FileName and FilePath that the download step reads as
 * fileName and filePath, or to a ReceiptException.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd;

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
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Element;

public class BankReceiptFileAppointmentQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance()
            .getLogger(BankReceiptFileAppointmentQueryImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
       /* step 1: 准备数据 */
        String bankLoginId = EBContext.getContext().getBankLoginID();
        // The config is needed here only for the customer number that starts the sequence number.
        CebDCCommConfig config = EBConfigBuilder
                .getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);

       request.getAccNo();
       LocalDate transDate = request.getTransDate();
       String transDateStr = LocalDateUtil.formatDate(transDate);
        Map<String, Object> paramsMap = request.getParamsMap();
        // These are the ClientBchID and ClientPchID keys produced by the appointment parse. They
        // are cast to String, so a missing key passes null into buildB2e004034TransContent.
        String clientBchID = (String) paramsMap.get("ClientBchID");
        String clientPchID = (String) paramsMap.get("ClientPchID");
        // 客户号
        String cifNo = config.getCifNo();
        // A new seqNo is made on every call, unlike the appointment request, which takes its seqNo
        // from the params map. It joins the customer number, the formatted transaction date and
        // Sequence.gen16Sequence(), and the patch id appends 0001 to it.
        String seqNo = cifNo+transDateStr+ Sequence.gen16Sequence();
        String clientPatchID = seqNo + "0001";
        /* step 2: 构造XML需要的节点Element */

        // Head节点
        Element headElement = OFDPacker.buildHead("b2e004034", seqNo);

        // TransContent节点
        Element transContentElement = OFDPacker.buildB2e004034TransContent(clientPatchID, clientBchID, clientPchID);

        // SystemHead节点
        Element systemHeadElement = OFDPacker.buildSystemHead();

        // 组装报文
        String requestToXml = OFDPacker.requestToXml(systemHeadElement, headElement,transContentElement);
        return requestToXml;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {

        /* step 1: 准备数据 */
        request.getAccNo();
        LocalDate transDate = request.getTransDate();
        LocalDateUtil.formatDate(transDate);
        /* step 2: 解析 */
        // 报文转Element
        Element root = JDomUtils.str2DocGBK(responseStr).getRootElement();

        // Applies the shared OFDParse error handling for b2e004034 before TransContent is read.
        OFDParse.handleErrorResponse(root,"b2e004034");

        // 解析 TransContent 节点
        Element transContentElement = OFDParse.getUnNullChildElement(root, "TransContent");

        String returnCode = OFDParse.getChildText(transContentElement, "ReturnCode");
        String returnMsg = OFDParse.getChildText(transContentElement, "ReturnMsg");
        // Status, not ReturnCode, decides the outcome here; returnCode and returnMsg are read only
        // to build error messages.
        String status = OFDParse.getChildText(transContentElement, "Status");
        // With Status 0, each child of BatchRespList becomes one ReceiptQueryInfo in document
        // order. An empty BatchRespList still gives a success, with an empty list.
        if(Objects.equals(status,"0")){
            Element batchRespListElement = OFDParse.getUnNullChildElement(transContentElement, "BatchRespList");
            List<Element> batchRespList = batchRespListElement.getChildren();
            // The capacity of 16 is only an initial size; the list grows for any number of
            // entries.
            List<ReceiptQueryInfo> receiptQueryInfoList = new ArrayList<>(16);

            for(int i = 0;i<batchRespList.size();i++){
                Element element = batchRespList.get(i);
                String fileName = OFDParse.getChildText(element, "FileName");
                String filePath = OFDParse.getChildText(element, "FilePath");
                ReceiptQueryInfo receiptQueryInfo = new ReceiptQueryInfo();
                receiptQueryInfo.setFileName(fileName);
                receiptQueryInfo.setFilePath(filePath);
                receiptQueryInfoList.add(receiptQueryInfo);
            }
            return BankReceiptResponseEB.success(receiptQueryInfoList);
        } else if(Objects.equals(status,"1")){
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("b2e004034接口返回错误：错误码：", "BankReceiptFileAppointmentQueryImpl_0", "ebg-receipt-banks-ceb-dc"))
                    .append(returnCode).append("。");
            errorMsg.append(ResManager.loadKDString("错误描述", "BankReceiptFileAppointmentQueryImpl_1", "ebg-receipt-banks-ceb-dc"))
                    .append(returnMsg).append("。");
            throw new ReceiptException(errorMsg.toString());

        } else if(Objects.equals(status,"2")){
            // 银行处理中
            throw new ReceiptException(RetryErrorEnum.BANK_PROCESSING.getMsg());
        }else if(Objects.equals(status,"3")){
            // 无回单记录
            throw new ReceiptException(ResManager.loadKDString("无回单记录", "BankReceiptFileAppointmentQueryImpl_2", "ebg-receipt-banks-ceb-dc"));
        }else if(Objects.equals(status,"4")) {
            // 历史回单笔数超限
            throw new ReceiptException(ResManager.loadKDString("历史回单笔数超过最大值限制，文件生成失败。", "BankReceiptFileAppointmentQueryImpl_3", "ebg-receipt-banks-ceb-dc"));
        }
        // Any other Status, including a missing one, falls through to the same code-and-message
        // error as status 1.
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(ResManager.loadKDString("b2e004034接口返回错误：错误码：", "BankReceiptFileAppointmentQueryImpl_0", "ebg-receipt-banks-ceb-dc"))
                .append(returnCode).append("。");
        errorMsg.append(ResManager.loadKDString("错误描述", "BankReceiptFileAppointmentQueryImpl_1", "ebg-receipt-banks-ceb-dc"))
                .append(returnMsg).append("。");
        throw new ReceiptException(errorMsg.toString());
    }

    @Override
    public String getDeveloper() {
        return "KM";
    }

    @Override
    public String getBizCode() {
        return "b2e004034";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行银行回单文件下载请求。", "BankReceiptFileAppointmentQueryImpl_4", "ebg-receipt-banks-ceb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base settings are applied before the URI and the Content-Type header are set.
        super.configFactory(factory);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig config = EBConfigBuilder
                .getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        String cipher = config.getCipher();
        String userId = config.getUserID();

        // Unlike the appointment URI there is no Sigdata flag; only usrID and userPassword are
        // sent, and the batch ids travel in the XML from pack.
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("/ent/b2e004034.do?");
        uriBuilder.append("usrID=").append(userId);
        uriBuilder.append("&userPassword=").append(cipher);
        factory.setUri(uriBuilder.toString());
        factory.setHttpHeader("Content-Type", "application/xml");

    }
}
