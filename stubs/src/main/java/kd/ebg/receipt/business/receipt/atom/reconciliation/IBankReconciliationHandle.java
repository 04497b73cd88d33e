/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;

/** One step of a statement task; the host runs the handler whose match() takes the task. */
public interface IBankReconciliationHandle {
    boolean match(BankReconciliationHandleRequest request);

    BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request);

    boolean isBreak();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
