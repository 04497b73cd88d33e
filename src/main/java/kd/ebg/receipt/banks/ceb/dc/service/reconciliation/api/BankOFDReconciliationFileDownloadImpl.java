/*
 * Requests one receipt file from the bank by file name and path, and hands the bank's reply back
 * unchanged. Both pack and configFactory read the same login-scoped config and the same fileName
 * and filePath running parameters from EBContext, so both must run inside the same context.
 * configFactory puts those values into the request URI as query parameters, and pack builds a JSON
 * body from the same values. parse never inspects the reply; it wraps the raw string as a success.
 */
package kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.business.receipt.atom.reconciliation.AbstractBankReconciliationImpl;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliation;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * OFD回单文件下载
 *
 */
public class BankOFDReconciliationFileDownloadImpl extends AbstractBankReconciliationImpl implements IBankReconciliation {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankOFDReconciliationFileDownloadImpl.class);

    @Override
    public String pack(BankReconciliationRequest request) {
        // The bank login ID from the current context selects which CebDCCommConfig is built, so
        // the password sent belongs to the login being served.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig commConfig = EBConfigBuilder.getInstance()
                .buildConfig(CebDCCommConfig.class, bankLoginId);
        String userPassword = commConfig.getCipher();

        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        // These come from the context's running parameters, not from the request object; a missing
        // key gives null here.
        String fileName = paramMap.get("fileName");
        String filePath = paramMap.get("filePath");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userPassword", userPassword);//登陆密码
        jsonObject.put("transcode", "b2e004037");//交易码
        jsonObject.put("fileName", fileName);//文件名
        jsonObject.put("filePath", filePath);//文件路径
        return jsonObject.toJSONString();
    }


    @Override
    public BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr) {
        // No return code is checked here, so whatever the bank sends, including an error reply, is
        // passed on as a successful response body.
        return BankReconciliationResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return "LV";
    }

    @Override
    public String getBizCode() {
        return "downloadFile";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行OFD回单文件下载请求", "BankOFDReconciliationFileDownloadImpl_0",
                "ebg-receipt-banks-ceb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig commConfig = EBConfigBuilder.getInstance()
                .buildConfig(CebDCCommConfig.class, bankLoginId);
        String cipher = commConfig.getCipher();

        Map<String, String> paramMap = EBContext.getContext().getRunningParams();
        String fileName = paramMap.get("fileName");
        String filePath = paramMap.get("filePath");
        StringBuilder stringBuilder = new StringBuilder();
        // Values are appended as stored, with no encoding step here; a null fileName or filePath
        // becomes the literal text null in the URI.
        stringBuilder.append("/ent/downloadFile.do?");
        stringBuilder.append("userPassword=").append(cipher);
        stringBuilder.append("&transcode=b2e004037");
        stringBuilder.append("&fileName=").append(fileName);
        stringBuilder.append("&filePath=").append(filePath);
        factory.setUri(stringBuilder.toString());
        factory.setHttpHeader("Content-Type","application/xml");
    }

}
