/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/** A bank login's front end (host and port) and whether it takes statements. */
public class BankLoginProperties {
    @EBConfigMark(name = "frontHost", defaultValue = "127.0.0.1")
    private String host;

    @EBConfigMark(name = "frontPort")
    private String port;

    @EBConfigMark(name = "supportReconciliation", defaultValue = "false")
    private String supportReconciliation;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return Integer.parseInt(port);
    }

    public boolean isSupportReconciliation() {
        return Boolean.parseBoolean(supportReconciliation);
    }
}
