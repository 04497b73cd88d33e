/*
 * Submits a reservation for an account's statement file for one transaction date, and confirms
 * that the bank accepted it. pack builds an XML request under transaction code b2e004036 from the
 * account number, the date and the seqNo in the request's params map. configFactory points the
 * connection at the matching endpoint, using the user ID and password from the login-scoped
 * config. parse decodes the GBK reply and, on acceptance, returns a JSON pair of batch IDs rebuilt
 * from the same seqNo. These use the keys ClientBchID and ClientPchID, which
 * BankReconciliationFileAppointmentQueryImpl's pack reads from its params map.
 */
package kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.OFDPacker;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.OFDParse;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * 银行对账单文件预约请求
 *
 */
public class BankReconciliationFileAppointmentImpl extends AbstractBankReconciliationImpl implements IBankReconciliation {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReconciliationFileAppointmentImpl.class);

    @Override
    public String pack(BankReconciliationRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        LocalDateUtil.formatDate(transDate);
        Map<String,Object> paramsMap = request.getParamsMap();
        // seqNo must be supplied by the caller in the params map; nothing here generates it. If it
        // is absent, the cast succeeds on null and concatenation gives the batch ID null0001.
        String seqNo = (String) paramsMap.get("seqNo");
        // The batch ID is seqNo with the fixed suffix 0001; for example, seqNo ABC123 gives
        // ABC1230001. parse repeats this derivation, so the two must change together.
        String clientPatchID = seqNo + "0001";//客户端的批次号

        // The head carries the transaction code and seqNo, and the body carries the batch ID,
        // account and date. requestToXml then assembles them with the system head.
        Element headElement = OFDPacker.buildHead("b2e004036", seqNo);
        Element transContentElement = OFDPacker.buildB2e004036TransContent(clientPatchID,accNo,transDate);
        Element systemHeadElement = OFDPacker.buildSystemHead();

        String requestToXml = OFDPacker.requestToXml(systemHeadElement, headElement, transContentElement);

        return requestToXml;
    }

    @Override
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        request.getAccNo();
        LocalDate transDate = request.getTransDate();
        LocalDateUtil.formatDate(transDate);

        // The reply is read as GBK-encoded XML. handleErrorResponse runs before TransContent is
        // required, so bank-level error replies are dealt with by OFDParse first.
        Document document = JDomUtils.str2DocGBK(responseStr);
        Element root = document.getRootElement();
        OFDParse.handleErrorResponse(root, "b2e004036");

        Element transContentElement = OFDParse.getUnNullChildElement(root, "TransContent");
        String returnCode = OFDParse.getChildText(transContentElement, "ReturnCode");
        String returnMsg = OFDParse.getChildText(transContentElement, "ReturnMsg");
        // Success needs both ReturnCode 0000 and Flag 0. Any other combination, including absent
        // text read as null, falls through to the exception below.
        if (Objects.equals(returnCode, "0000")) {
            Element respDataElement = OFDParse.getUnNullChildElement(transContentElement, "RespData");
            String flag = OFDParse.getChildText(respDataElement, "Flag");
            if (Objects.equals(flag, "0")) {

                Map<String,Object> paramsMap = request.getParamsMap();
                String seqNo = (String) paramsMap.get("seqNo");
                String clientPatchID = seqNo + "0001";//客户端的批次号
                JSONObject jsonObject = new JSONObject();
                // ClientBchID holds seqNo itself, and ClientPchID holds the suffixed batch ID,
                // matching what pack sent.
                jsonObject.put("ClientBchID",seqNo);
                jsonObject.put("ClientPchID",clientPatchID);
                return BankReconciliationResponseEB.success(jsonObject.toJSONString());
            }
        }

        // The message quotes the bank's return code and message. When ReturnCode is 0000 but Flag
        // is not 0, the message still shows 0000.
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(ResManager.loadKDString("b2e004032接口返回错误：错误码：", "BankReconciliationFileAppointmentImpl_0",
                "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnCode).append("。");
        errorMsg.append(ResManager.loadKDString("错误描述：", "BankReconciliationFileAppointmentImpl_1",
                "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnMsg).append("。");
        throw new ReceiptException(errorMsg.toString());
    }


    @Override
    public String getDeveloper() {
        return "LV";
    }

    @Override
    public String getBizCode() {
        return "b2e004036";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行银行对账单文件下载请求", "BankReconciliationFileAppointmentImpl_2",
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
        // The URI carries the user ID and password from the config, plus a fixed Sigdata value of
        // 1.
        uriBuilder.append("/ent/b2e004036.do?");
        uriBuilder.append("usrID=").append(userId);
        uriBuilder.append("&userPassword=").append(cipher);
        uriBuilder.append("&Sigdata=").append("1");
        factory.setUri(uriBuilder.toString());
        factory.setHttpHeader("Content-Type","application/xml");
    }
}
