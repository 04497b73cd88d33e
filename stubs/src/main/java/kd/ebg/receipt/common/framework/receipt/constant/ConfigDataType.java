/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.constant;

public enum ConfigDataType {
    TEXT,
    PASSWORD
}
