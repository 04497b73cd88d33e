/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.core.utils;

public class EBGStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
