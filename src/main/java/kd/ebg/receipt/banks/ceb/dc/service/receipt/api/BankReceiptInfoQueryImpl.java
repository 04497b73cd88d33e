/*
 * Builds the paged receipt-detail query for one account and date, the first call of each page in
 * BankReceiptFetchListImpl's PDF loop. pack reads the page number from paramsMap and the bank
 * login id from EBContext, and lets RequsetPacker format the request. parse returns the raw
 * response, which the caller parses with ResponseParser.detailParser.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.RequsetPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 回单信息查询
 */
public class BankReceiptInfoQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptInfoQueryImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = EBContext.getContext().getBankLoginID();
        Map<String, Object> paramMap = request.getParamsMap();
        // The cast unboxes an Integer, so paramsMap must hold one under searchCount; an absent key
        // throws NullPointerException.
        int searchCount = (int) paramMap.get("searchCount");
        String detailRequest = RequsetPacker.receiptPack(searchCount, accNo, transDate, bankLoginId);
        return detailRequest;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CEB_DC_RECEIPT_INFO_REQUEST";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("光大银行回单信息查询请求", "BankReceiptInfoQueryImpl_0", "ebg-receipt-banks-ceb-dc", new Object[0]);
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String cipher = RequestContextUtils.getRunningParam("cipher");
        // Posts to the b2e005023 path with the cipher from the request-scoped running params, the
        // same URI BankReceiptNameQueryImpl uses.
        factory.setUri("/ent/b2e005023.do?userPassword=" + cipher);
        factory.setHttpHeader("Content-Type", "application/xml");
    }


}
