/*
 * JUnit rule that gives each test its own bank and folders. before() makes a temporary folder,
 * starts BankStandIn with 0 for both ports, the sample data and an outbox subfolder, and points
 * the settings and storage system properties at two more subfolders; after() closes the bank and
 * deletes the folder. login() writes a settings file for a fresh login id into that settings
 * folder and sets the id on the EBContext, and the task methods build tasks for that login on the
 * fixed DAY. Because the settings path is only set in before(), login() works only while the rule
 * is running.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.BankStandIn;
import standin.HostExample;

/**
 * The bank stand-in on free ports with the sample data, settings and storage in a temporary
 * folder, and bank logins written as the host would keep them.
 */
public class BankFixture extends ExternalResource {
    public static final String ACC = "6222000011112222";

    public static final LocalDate DAY = LocalDate.of(2026, 12, 1);

    /**
     * Static, so login ids and task ids come from one counter shared by every fixture in the JVM
     * and never repeat; the first login() gives "login1" and a task made next gets id 2.
     */
    private static final AtomicLong TASK_IDS = new AtomicLong();

    private final TemporaryFolder folder = new TemporaryFolder();

    public BankStandIn bank;

    public File outbox;

    @Override
    protected void before() throws Throwable {
        folder.create();
        outbox = folder.newFolder("outbox");
        // The user and password given here are the ones login() writes as sftpUser and
        // sftpPassword; the actual ports are read back later through getHttpPort and getSftpPort.
        bank = new BankStandIn(0, 0, "ceb", "ceb-secret", new File("stubs/sample/data"), outbox);
        System.setProperty(EBConfigBuilder.SETTINGS_DIR, folder.newFolder("settings").getPath());
        System.setProperty(FileStorageUtil.STORAGE_DIR, folder.newFolder("storage").getPath());
    }

    @Override
    protected void after() {
        try {
            // after() cannot throw a checked exception, so a failed close is rethrown unchecked
            // and fails the test.
            bank.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        folder.delete();
    }

    /** Writes the settings of a new bank login, "key=value" lines over the defaults, and sets it on the context. */
    public String login(String... settings) throws IOException {
        String bankLoginId = "login" + TASK_IDS.incrementAndGet();
        List<String> lines = new ArrayList<>(Arrays.asList("CifNo=1000000001", "OperatorID=op01", "UserPassword=secret",
                "receiptFileType=PDF", "frontPort=" + bank.getHttpPort(), "supportReconciliation=true",
                "receiptAchieveWay=sftp", "frontProxyPath=" + outbox.getPath(), "sftpPort=" + bank.getSftpPort(),
                "sftpUser=ceb", "sftpPassword=ceb-secret"));
        // Extra lines go after the defaults, so a key passed here appears twice in the file; calls
        // such as login("receiptFileType=OFD") expect the later line to take effect.
        lines.addAll(Arrays.asList(settings));
        Files.write(new File(System.getProperty(EBConfigBuilder.SETTINGS_DIR), bankLoginId + ".properties").toPath(),
                lines, StandardCharsets.UTF_8);
        // Switches the context to the new login, so a second login() in one test changes which
        // config the handlers read.
        EBContext.getContext().setBankLoginID(bankLoginId);
        return bankLoginId;
    }

    public DownloadListTask receiptTask(String bankLoginId, String accNo) {
        return new DownloadListTask(TASK_IDS.incrementAndGet(), bankLoginId, HostExample.BANK_VERSION, accNo, DAY);
    }

    public ReconciliationInfo statementTask(String bankLoginId, String accNo) {
        return new ReconciliationInfo(TASK_IDS.incrementAndGet(), bankLoginId, HostExample.BANK_VERSION, accNo, DAY);
    }

    /** A list's one detail: "<seqNo><suffix>", linked to the JSON batch that the seqNo booked. */
    public static void assertBooked(String fileName, String suffix, String fileLink) {
        assertTrue(fileName, fileName.endsWith(suffix));
        // With suffix "_ofd.zip" the seqNo is the name less those eight characters; it must be the
        // CifNo "1000000001", DAY in ISO form and 16 digits, and the link's ClientPchID must be
        // that seqNo followed by "0001".
        String seqNo = fileName.substring(0, fileName.length() - suffix.length());
        assertTrue(seqNo, seqNo.matches("1000000001" + DAY + "\\d{16}"));
        JSONObject link = JSONObject.parseObject(fileLink);
        assertEquals(seqNo, link.get("ClientBchID"));
        assertEquals(seqNo + "0001", link.get("ClientPchID"));
    }

    /** The names of the files in the backup folder of the sample account and day. */
    public static List<String> receiptFiles() {
        return names(FileStorageUtil.getFileBakPathByAccNoAndDate(HostExample.BANK_VERSION, ACC, DAY.toString()));
    }

    public static List<String> statementFiles() {
        return names(FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(HostExample.BANK_VERSION, ACC, DAY.toString()));
    }

    private static List<String> names(String dir) {
        String[] names = new File(dir).list();
        // File.list gives null when the folder doesn't exist, so a day with no stored files yields
        // an empty list; natural-order sorting lets tests compare against fixed lists.
        List<String> sorted = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        sorted.sort(null);
        return sorted;
    }
}
