/*
 * Sends the b2e005008 single-receipt query for one bill; BankReceiptFetchListImpl calls it only
 * when a setting or a test environment turns it on, and ignores the outcome.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api;

import java.util.Map;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.RequsetPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 单笔回单查询
 */
public class OneBankReceiptQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(OneBankReceiptQueryImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        Map<String, Object> paramMap = request.getParamsMap();
        String billNumber = (String) paramMap.get("billNumber");
        // Unlike the other queries, only the bill number and account go into the request; the date
        // and bank login id are not used.
        String receiptRequest = RequsetPacker.receiptB2e005008Pack(billNumber, accNo);
        return receiptRequest;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // The response is discarded: success carries no data, whatever the bank returned.
        return BankReceiptResponseEB.success();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "b2e005008";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String cipher = RequestContextUtils.getRunningParam("cipher");
        // Same cipher-in-query pattern as the other receipt calls, on the b2e005008 path.
        factory.setUri("/ent/b2e005008.do?userPassword=" + cipher);
        factory.setHttpHeader("Content-Type", "application/xml");
    }


}
