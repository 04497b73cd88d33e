/*
 * Runs the receipt list and download jobs through HostExample, which joins the handlers, against
 * BankStandIn for ACC on DAY. The PDF list is expected to give one detail per bank bill linked to
 * the bank's file, and the OFD list to give one booked zip. The PDF download, both over SFTP and
 * from the front proxy, must keep a file already stored, leave today's outbox without the bank
 * file and close its SFTP sessions. The OFD download unpacks the zip, and settings without
 * receiptFileType fall back to PDF.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import static kd.ebg.receipt.banks.ceb.dc.service.BankFixture.ACC;
import static kd.ebg.receipt.banks.ceb.dc.service.BankFixture.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;

import org.junit.Rule;
import org.junit.Test;

import standin.HostExample;

/** The receipt jobs, through the handlers as the host example joins them, against the bank stand-in. */
public class ReceiptJobsTest {
    /**
     * Index-aligned with BANK_FILES: detail i is named PDF_FILES[i] and links BANK_FILES[i]; the
     * second shares its flow number with the first and carries an extra "_0001".
     */
    private static final String[] PDF_FILES = {
        ACC + "_20261201_F20261201001_100.00.pdf",
        ACC + "_20261201_F20261201001_250.50_0001.pdf",
        ACC + "_20261201_F20261201002_80.00.pdf"};

    private static final String[] BANK_FILES = {
        "B0001_F20261201001_100.00.pdf", "B0002_F20261201001_250.50.pdf", "B0003_F20261201002_80.00.pdf"};

    @Rule
    public BankFixture fixture = new BankFixture();

    /** Pauses 15 s a page and 5 s a bill: the only test that runs the PDF list. */
    @Test
    public void pdfListGivesOneDetailPerReceiptLinkedToTheBankFile() throws Exception {
        DownloadListTask task = fixture.receiptTask(fixture.login(), ACC);

        List<DownloadListDetail> details = HostExample.fetchReceipts(task);

        assertEquals(3, details.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(PDF_FILES[i], details.get(i).getFileName());
            assertEquals(BANK_FILES[i], details.get(i).getFileLink());
        }
    }

    @Test
    public void ofdListBooksOneZipWhoseLinkNamesTheBatch() throws Exception {
        DownloadListTask task = fixture.receiptTask(fixture.login("receiptFileType=OFD"), ACC);

        List<DownloadListDetail> details = HostExample.fetchReceipts(task);

        assertEquals(1, details.size());
        BankFixture.assertBooked(details.get(0).getFileName(), "_ofd.zip", details.get(0).getFileLink());
    }

    @Test
    public void pdfDownloadOverSftpAndFromTheFrontProxyKeepsAFileAlreadyThereAndClosesTheChannel() throws Exception {
        // Each pass makes its own login and task but shares one backup folder, which is emptied at
        // the end of the pass so the next one starts from the same state.
        for (String way : Arrays.asList("sftp", "bank_login")) {
            DownloadListTask task = fixture.receiptTask(fixture.login("receiptAchieveWay=" + way), ACC);
            // Written beforehand with "kept" as content; the download must leave it untouched
            // rather than overwrite it.
            File kept = new File(FileStorageUtil.getFileBakPathByAccNoAndDate(HostExample.BANK_VERSION, ACC, DAY.toString()), PDF_FILES[0]);
            kept.getParentFile().mkdirs();
            Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
            // The outbox folder is named after today's date, not DAY; the first bank file is
            // deleted up front and must still be absent after the download.
            File outboxToday = new File(fixture.outbox, LocalDate.now().toString());
            new File(outboxToday, BANK_FILES[0]).delete();
            HostExample.storeReceiptDetails(task, pdfDetails());

            List<DownloadListDetail> files = HostExample.downloadReceipts(task);

            assertEquals(way, 3, files.size());
            assertEquals(way, Arrays.asList(PDF_FILES), BankFixture.receiptFiles());
            assertEquals(way, "kept", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
            assertFalse(way, new File(outboxToday, BANK_FILES[0]).exists());
            assertEquals(way, 0, sftpSessions());
            for (File file : new File(kept.getParent()).listFiles()) {
                file.delete();
            }
        }
    }

    @Test
    public void ofdDownloadUnpacksTheBookedZipAsAccountDateName() throws Exception {
        DownloadListTask task = fixture.receiptTask(fixture.login("receiptFileType=OFD"), ACC);
        HostExample.fetchReceipts(task);

        List<DownloadListDetail> files = HostExample.downloadReceipts(task);

        // Each entry of the zip is stored under the account, DAY in ISO form and its own name,
        // joined by underscores.
        List<String> expected = Arrays.asList(ACC + "_2026-12-01_R0001.ofd", ACC + "_2026-12-01_R0002.ofd");
        assertEquals(expected, names(files));
        assertEquals(expected, BankFixture.receiptFiles());
    }

    @Test
    public void settingsWithoutReceiptFileTypeTakeThePdfPath() throws Exception {
        DownloadListTask task = fixture.receiptTask(fixture.login(), ACC);
        // Overwrites the login's settings with only CifNo, the ports and the SFTP credentials,
        // dropping receiptFileType, receiptAchieveWay and frontProxyPath.
        Files.write(new File(System.getProperty("ebg.settings.dir"), task.getBankLoginId() + ".properties").toPath(),
                Arrays.asList("CifNo=1000000001", "frontPort=" + fixture.bank.getHttpPort(), "sftpPort=" + fixture.bank.getSftpPort(),
                        "sftpUser=ceb", "sftpPassword=ceb-secret"), StandardCharsets.UTF_8);
        // One detail is enough to show which path ran.
        HostExample.storeReceiptDetails(task, pdfDetails().subList(0, 1));

        List<DownloadListDetail> files = HostExample.downloadReceipts(task);

        assertEquals(Arrays.asList(PDF_FILES[0]), names(files));
        assertEquals(Arrays.asList(PDF_FILES[0]), BankFixture.receiptFiles());
    }

    // The details as the PDF list gives them.
    private static List<DownloadListDetail> pdfDetails() {
        List<DownloadListDetail> details = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            DownloadListDetail detail = new DownloadListDetail();
            detail.setFileName(PDF_FILES[i]);
            detail.setFileLink(BANK_FILES[i]);
            details.add(detail);
        }
        return details;
    }

    // The JSch sessions still open, each with a thread named after its host, given 5 s to end.
    private static long sftpSessions() throws InterruptedException {
        long open = 0;
        // Up to 50 polls 100 ms apart; the count from the last poll is returned, so a non-zero
        // result means session threads were still open after about five seconds.
        for (int i = 0; i < 50; i++) {
            open = Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Connect thread")).count();
            if (open == 0) {
                break;
            }
            Thread.sleep(100);
        }
        return open;
    }

    static List<String> names(List<DownloadListDetail> details) {
        List<String> names = new ArrayList<>();
        details.forEach(detail -> names.add(detail.getFileName()));
        // Sorted so the comparisons ignore the order the details came in; package-private so other
        // tests in this package can use it.
        names.sort(null);
        return names;
    }
}
