/*
 * Sends the download request for one receipt file, named by the "fileName" entry of the EBContext
 * running params, which the caller must set before this runs. The same name goes into the JSON
 * body built by pack and into the URI built by configFactory. The URI also carries the cipher,
 * read from the request-scoped running params. parse hands back the raw response.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 光大银行回单文件下载
 */
public class BankReceiptFileDownloadImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFileDownloadImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // fileName comes from the EBContext running params, a different store from the one
        // configFactory reads the cipher from.
        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        String fileName = paramMap.get("fileName");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("transcode", "b2e005023");
        jsonObject.put("fileName", fileName);
        return jsonObject.toJSONString();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // No parsing: the data is the bank's response string as received.
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CEB_DC_RECEIPT_FILE_DOWNLOAD_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行银行对账单文件下载请求。", "BankReceiptFileDownloadImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0]);
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String cipher = RequestContextUtils.getRunningParam("cipher");
        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        String fileName = paramMap.get("fileName");
        // Both values must be set beforehand, since string concatenation turns an absent one into
        // the text null in the query.
        factory.setUri("/ent/downloadFile.do?userPassword=" + cipher + "&transcode=b2e005023&fileName=" + fileName);
        factory.setHttpHeader("Content-Type", "application/xml");
    }


}
