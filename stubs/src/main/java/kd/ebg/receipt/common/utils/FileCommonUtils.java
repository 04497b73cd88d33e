/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

public class FileCommonUtils {
    public static final String TEST_ENV = "ebg.testEnv";

    public static File getFileByPath(String path) {
        return new File(path);
    }

    /** Renames the file into dir (made if absent) as newName; false when the file is missing. */
    public static boolean moveFile(File file, String dir, String newName) {
        if (!file.exists()) {
            return false;
        }
        new File(dir).mkdirs();
        return file.renameTo(new File(dir, newName));
    }

    /**
     * Unpacks the zip that the download handler left under the task's bank login folder and date
     * into the folder of the task's account and date: one detail per file in it.
     */
    public static List<DownloadListDetail> getDetailList(DownloadListTask task, String zipName) {
        String date = LocalDateUtil.formatDate(task.getTransDate());
        List<DownloadListDetail> details = new ArrayList<>();
        for (String name : unzip(new File(FileStorageUtil.getFileBakPath(task.getBankLoginId()) + File.separator + date, zipName),
                FileStorageUtil.getFileBakPathByAccNoAndDate(task.getBankVersionId(), task.getAccNo(), date))) {
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(name);
            detail.setAccNo(task.getAccNo());
            detail.setTransDate(task.getTransDate());
            details.add(detail);
        }
        return details;
    }

    /** The same for a statement task, with the statement folders. */
    public static List<ReconciliationDetail> getDetailList(ReconciliationInfo task, String zipName) {
        String date = LocalDateUtil.formatDate(task.getTransDate());
        List<ReconciliationDetail> details = new ArrayList<>();
        for (String name : unzip(new File(FileStorageUtil.getReconciliationFileBakPath(task.getBankLoginId()) + File.separator + date, zipName),
                FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(task.getBankVersionId(), task.getAccNo(), date))) {
            ReconciliationDetail detail = new ReconciliationDetail();
            detail.setFileName(name);
            details.add(detail);
        }
        return details;
    }

    public static boolean isTestEnv() {
        return Boolean.getBoolean(TEST_ENV);
    }

    // Writes each file of the zip, without its folders, into targetDir and returns their names.
    private static List<String> unzip(File zip, String targetDir) {
        List<String> names = new ArrayList<>();
        try (InputStream file = Files.newInputStream(zip.toPath()); ZipInputStream in = new ZipInputStream(file)) {
            Files.createDirectories(new File(targetDir).toPath());
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    String name = new File(entry.getName()).getName();
                    Files.copy(in, new File(targetDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    names.add(name);
                }
            }
        } catch (IOException e) {
            throw new ReceiptException(e);
        }
        return names;
    }
}
