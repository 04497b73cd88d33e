/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation;

public class BankReconciliationResponseEB {
    private final Object data;

    private BankReconciliationResponseEB(Object data) {
        this.data = data;
    }

    public static BankReconciliationResponseEB success() {
        return new BankReconciliationResponseEB(null);
    }

    public static BankReconciliationResponseEB success(Object data) {
        return new BankReconciliationResponseEB(data);
    }

    public Object getData() {
        return data;
    }
}
