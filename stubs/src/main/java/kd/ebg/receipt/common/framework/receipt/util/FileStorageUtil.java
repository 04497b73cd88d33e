/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;

/**
 * The backup folders under the storage root that the system property ebg.storage.dir names:
 * receipts and statements apart, each per bank login (the zips) and per bank version, account and
 * date (the files).
 */
public class FileStorageUtil {
    public static final String STORAGE_DIR = "ebg.storage.dir";

    public static String getFileBakPath(String bankLoginId) {
        return path("receipt", "bankLogin", bankLoginId);
    }

    public static String getFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String date) {
        return path("receipt", "account", bankVersionId, accNo, date);
    }

    public static String getReconciliationFileBakPath(String bankLoginId) {
        return path("reconciliation", "bankLogin", bankLoginId);
    }

    public static String getReconciliationFileBakPathByAccNoAndDate(String bankVersionId, String accNo, String date) {
        return path("reconciliation", "account", bankVersionId, accNo, date);
    }

    private static String path(String... names) {
        File dir = new File(System.getProperty(STORAGE_DIR, System.getProperty("java.io.tmpdir") + File.separator + "ebg-storage"));
        for (String name : names) {
            dir = new File(dir, name);
        }
        return dir.getPath();
    }
}
