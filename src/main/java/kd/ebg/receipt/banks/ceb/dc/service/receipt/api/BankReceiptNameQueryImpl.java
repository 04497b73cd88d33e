/*
 * Asks the bank for the file name of one receipt, identified by its bill number, and returns that
 * name as the response data. It shares the b2e005023 path and business code with
 * BankReceiptInfoQueryImpl but uses RequsetPacker's String overload of receiptPack. Its parse
 * extracts the name with ResponseParser.receiptParser rather than returning raw text.
 * BankReceiptFetchListImpl stores the result as the entry's file link.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.api;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.RequsetPacker;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 回单文件查询
 */
public class BankReceiptNameQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptNameQueryImpl.class);

    @Override
    public String pack(BankReceiptRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = EBContext.getContext().getBankLoginID();
        Map<String, Object> paramMap = request.getParamsMap();
        // billNumber comes from the BillNumber value of a parsed detail row; a missing key gives
        // null, which is passed to the packer as is.
        String billNumber = (String) paramMap.get("billNumber");
        String receiptRequest = RequsetPacker.receiptPack(billNumber, accNo, transDate, bankLoginId);
        return receiptRequest;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        // Only the extracted file name is kept; the rest of the response is dropped here.
        String filename = ResponseParser.receiptParser(responseStr);
        return BankReceiptResponseEB.success(filename);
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
        return ResManager.loadKDString("光大银行银行回单文件下载请求。",
                "BankReceiptNameQueryImpl_0",
                "ebg-receipt-banks-ceb-dc", new Object[0]);
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        String cipher = RequestContextUtils.getRunningParam("cipher");
        factory.setUri("/ent/b2e005023.do?userPassword=" + cipher);
        factory.setHttpHeader("Content-Type", "application/xml");
    }


}
