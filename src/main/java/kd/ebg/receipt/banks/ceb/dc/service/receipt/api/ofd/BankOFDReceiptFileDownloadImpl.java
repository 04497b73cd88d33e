/*
 * Downloads one receipt file from the bank. pack builds a JSON body from the configured cipher and
 * the fileName and filePath running parameters. configFactory puts the same values into the
 * request URI, and parse returns the raw response text as a success without inspecting it. Both
 * pack and configFactory read the login id and running parameters from the current EBContext, so
 * that context must be set on the thread making the request.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class BankOFDReceiptFileDownloadImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance()
            .getLogger(BankOFDReceiptFileDownloadImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        // The login id selects which CebDCCommConfig is built, so the password sent belongs to the
        // current bank login.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig config = EBConfigBuilder
                .getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        String userPassword = config.getCipher();
        // 请求数据
        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        // fileName and filePath match the FileName and FilePath fields that the b2e004034 query
        // parse collects. Here they come from the context's running parameters, not from the
        // request object.
        String fileName = paramMap.get("fileName");
        String filePath = paramMap.get("filePath");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userPassword", userPassword);
        jsonObject.put("transcode", "b2e004034");
        jsonObject.put("fileName", fileName);
        jsonObject.put("filePath", filePath);
        return jsonObject.toJSONString();
    }

    /**
     * The whole response string becomes the success payload, and no return code is checked at this
     * step.
     */
    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // 下载返回的文件直接处理
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return "KM";
    }

    @Override
    public String getBizCode() {
        return "downloadFile";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银行返回错误，返回码：%1$s，返回信息：%2$s。", "BankOFDReceiptFileDownloadImpl_0", "ebg-receipt-banks-ceb-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // super.configFactory runs first so that the base settings are in place before this method
        // sets the URI and the Content-Type header.
        super.configFactory(factory);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig config = EBConfigBuilder
                .getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        String cipher = config.getCipher();

        // 请求数据
        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        String fileName = paramMap.get("fileName");
        String filePath = paramMap.get("filePath");

        // The URI comes out as
        // /ent/downloadFile.do?userPassword=<cipher>&transcode=b2e004034&fileName=<name>&filePath=<path>.
        // A null running parameter is appended as the text null.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/ent/downloadFile.do?");
        stringBuilder.append("userPassword=").append(cipher);
        stringBuilder.append("&transcode=b2e004034");
        stringBuilder.append("&fileName=").append(fileName);
        stringBuilder.append("&filePath=").append(filePath);
        factory.setUri(stringBuilder.toString());
        factory.setHttpHeader("Content-Type", "application/xml");
    }
}
