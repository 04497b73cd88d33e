/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.context;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.bank.BankLoginProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/** Reads and writes the running-params map of EBContext. */
public class RequestContextUtils {
    public static void setRunningParam(String key, String value) {
        EBContext.getContext().getRunningParams().put(key, value);
    }

    public static String getRunningParam(String key) {
        return EBContext.getContext().getRunningParams().get(key);
    }

    public static boolean isSupportReconciliation(String bankLoginId) {
        return EBConfigBuilder.getInstance().buildConfig(BankLoginProperties.class, bankLoginId).isSupportReconciliation();
    }
}
