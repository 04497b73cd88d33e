/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

/** One request to the bank front end for receipts. */
public interface IBankReceipt {
    BankReceiptResponseEB doBiz(BankReceiptRequest request);

    String pack(BankReceiptRequest request);

    BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr);

    void configFactory(ConnectionFactory factory);

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
