/*
 * Books a receipt file with the bank using transaction b2e004032 and reports the batch identifiers
 * needed to poll for it later. pack builds an XML request from the account, the transaction date
 * and the seqNo in the request's params map. configFactory sets the endpoint URI with the user id,
 * the cipher and a Sigdata flag chosen by how many whole months ago the transaction date lies.
 * parse accepts only ReturnCode 0000 with Flag 0 and otherwise throws; its success payload carries
 * ClientBchID and ClientPchID, the keys the b2e004034 query reads from its params map.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Period;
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
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.jdom2.Element;

public class BankReceiptFileAppointmentImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance()
            .getLogger(BankReceiptFileAppointmentImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
       /* step 1: 准备数据 */
       String accNo = request.getAccNo();
       LocalDate transDate = request.getTransDate();
       LocalDateUtil.formatDate(transDate);

       Map<String, Object> paramsMap = request.getParamsMap();
       // seqNo is cast to String, so any other type in the params map throws ClassCastException. A
       // missing value makes the patch id the text null0001.
       String seqNo = (String) paramsMap.get("seqNo");
       // The patch id is the batch seqNo with 0001 appended, so seqNo S1 gives S10001. parse
       // rebuilds it the same way, so the two places must stay in step.
       String clientPatchID = seqNo + "0001";
        /* step 2: 构造XML需要的节点Element */

        // Head节点
        Element headElement = OFDPacker.buildHead("b2e004032", seqNo);

        // TransContent节点
        Element transContentElement = OFDPacker.buildB2e004032TransContent(clientPatchID, accNo, transDate);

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

        // OFDParse's shared error handling runs on the root before any TransContent field is read.
        OFDParse.handleErrorResponse(root,"b2e004032");

        // 解析 TransContent 节点
        Element transContentElement = OFDParse.getUnNullChildElement(root, "TransContent");

        String returnCode = OFDParse.getChildText(transContentElement, "ReturnCode");
        String returnMsg = OFDParse.getChildText(transContentElement, "ReturnMsg");
        // Objects.equals tolerates a missing ReturnCode or Flag: a null just fails the match and
        // control falls to the exception below. Success needs both ReturnCode 0000 and Flag 0;
        // ReturnCode 0000 with any other Flag also ends in the exception.
        if(Objects.equals(returnCode,"0000")){
            Element respDataElement = OFDParse.getUnNullChildElement(transContentElement, "RespData");
            String flag = OFDParse.getChildText(respDataElement, "Flag");
            if(Objects.equals(flag,"0")) {

                Map<String, Object> paramsMap = request.getParamsMap();
                String seqNo = (String) paramsMap.get("seqNo");
                // Recomputed from the request's seqNo rather than read from the response, so it
                // matches the value pack sent.
                String clientPatchID = seqNo + "0001";
                // 电子回单文件预约成功，此返回类型供查询接口使用
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ClientBchID", seqNo);
                jsonObject.put("ClientPchID", clientPatchID);
                return BankReceiptResponseEB.success(jsonObject.toJSONString());
            }
        }
        // Reached for every non-success outcome. A null returnCode or returnMsg is appended as the
        // text null, and the failure is raised as a ReceiptException instead of being returned as
        // a response.
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(ResManager.loadKDString("b2e004032接口返回错误：错误码：", "BankReceiptFileAppointmentImpl_0", "ebg-receipt-banks-ceb-dc"))
                .append(returnCode).append("。");
        errorMsg.append(ResManager.loadKDString("错误描述：", "BankReceiptFileAppointmentImpl_1", "ebg-receipt-banks-ceb-dc"))
                .append(returnMsg).append("。");
        throw new ReceiptException(errorMsg.toString());

    }

    @Override
    public String getDeveloper() {
        return "KM";
    }

    @Override
    public String getBizCode() {
        return "b2e004032";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行银行回单文件下载请求", "BankReceiptFileAppointmentImpl_2", "ebg-receipt-banks-ceb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The base configuration runs first; this method then sets the URI and the Content-Type
        // header.
        super.configFactory(factory);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig config = EBConfigBuilder
                .getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        String cipher = config.getCipher();
        String userId = config.getUserID();

        // 请求数据
        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        // The transaction date comes from the context's running parameters as a string, not from
        // the BankReceiptRequest that pack uses.
        String transDateStr = paramMap.get("transDateStr");
        LocalDate transDate = LocalDateUtil.parserDate(transDateStr);
        Period period = Period.between(transDate,LocalDate.now());
        // toTotalMonths counts whole months and ignores leftover days. A date 12 months and 20
        // days back gives 12 and sends Sigdata=1, and one 13 months back gives 13 and sends
        // Sigdata=2. A future date gives a negative count and also sends 1.
        long months = period.toTotalMonths();

        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append("/ent/b2e004032.do?");
        // The URI carries only usrID, userPassword and Sigdata; the account and date travel in the
        // XML that pack builds.
        uriBuilder.append("usrID=").append(userId);
        uriBuilder.append("&userPassword=").append(cipher);
        if(months<13){
            uriBuilder.append("&Sigdata=").append("1");
        }else{
            uriBuilder.append("&Sigdata=").append("2");
        }
        factory.setUri(uriBuilder.toString());
        factory.setHttpHeader("Content-Type", "application/xml");

    }
}
