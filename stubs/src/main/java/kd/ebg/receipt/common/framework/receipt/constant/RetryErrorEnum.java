/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.constant;

/** Errors after which the host tries the task again later. */
public enum RetryErrorEnum {
    BANK_PROCESSING("The bank is still preparing the file; try again later.");

    private final String msg;

    RetryErrorEnum(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
