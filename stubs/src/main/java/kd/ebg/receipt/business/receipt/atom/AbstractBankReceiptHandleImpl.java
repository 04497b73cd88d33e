/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom;

public abstract class AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    @Override
    public boolean isBreak() {
        return false;
    }
}
