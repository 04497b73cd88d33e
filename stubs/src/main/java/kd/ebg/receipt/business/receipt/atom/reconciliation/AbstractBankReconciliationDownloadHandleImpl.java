/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom.reconciliation;

public abstract class AbstractBankReconciliationDownloadHandleImpl implements IBankReconciliationHandle {
    @Override
    public boolean isBreak() {
        return false;
    }
}
