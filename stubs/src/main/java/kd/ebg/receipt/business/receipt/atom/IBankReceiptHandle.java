/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;

/** One step of a receipt task; the host runs the handler whose match() takes the task. */
public interface IBankReceiptHandle {
    boolean match(BankReceiptHandleRequest request);

    BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request);

    boolean isBreak();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
