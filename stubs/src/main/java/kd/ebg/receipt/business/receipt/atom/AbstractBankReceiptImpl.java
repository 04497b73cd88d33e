/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public abstract class AbstractBankReceiptImpl implements IBankReceipt {
    /** Packs the request, lets configFactory set the URI and headers, POSTs it and parses the answer. */
    @Override
    public BankReceiptResponseEB doBiz(BankReceiptRequest request) {
        String body = pack(request);
        ConnectionFactory factory = new ConnectionFactory();
        configFactory(factory);
        return parse(request, factory.send(body));
    }

    @Override
    public abstract String pack(BankReceiptRequest request);

    @Override
    public abstract BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr);

    /** The bank front end's host and port of the context's bank login. */
    @Override
    public void configFactory(ConnectionFactory factory) {
        BankLoginProperties login = EBConfigBuilder.getInstance()
                .buildConfig(BankLoginProperties.class, EBContext.getContext().getBankLoginID());
        factory.setHost(login.getHost());
        factory.setPort(login.getPort());
    }
}
