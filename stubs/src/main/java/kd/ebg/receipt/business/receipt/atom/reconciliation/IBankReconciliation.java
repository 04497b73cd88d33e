/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;

/** One request to the bank front end for statements. */
public interface IBankReconciliation {
    BankReconciliationResponseEB doBiz(BankReconciliationRequest request);

    String pack(BankReconciliationRequest request);

    BankReconciliationResponseEB parse(BankReconciliationRequest request, String responseStr);

    void configFactory(ConnectionFactory factory);

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
