/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.egf.common.context;

import java.util.HashMap;
import java.util.Map;

/** The running thread's context: the bank login the host set and one running-params map. */
public class EBContext {
    private static final ThreadLocal<EBContext> CONTEXT = ThreadLocal.withInitial(EBContext::new);

    private String bankLoginID;

    private Map<String, String> runningParams = new HashMap<>();

    public static EBContext getContext() {
        return CONTEXT.get();
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public Map<String, String> getRunningParams() {
        return runningParams;
    }

    public void setRunningParams(Map<String, String> runningParams) {
        this.runningParams = runningParams;
    }
}
