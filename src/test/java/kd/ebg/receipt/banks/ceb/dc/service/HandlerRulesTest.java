/*
 * Checks which requests the four handlers accept and how the receipt and statement jobs fail.
 * Fetch-list handlers are expected to accept only PROCESSING and download handlers only
 * DOWNLOADING, to refuse null requests and null statuses, and the statement handlers to throw once
 * the context's login turns statements off. The other tests expect fixed messages when a download
 * has no details, when the booked zip is absent from the front proxy path, and when the bank holds
 * no receipts for the account. The @Rule field gives each test a fresh BankFixture, so logins,
 * tasks and stored files don't carry over.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import static kd.ebg.receipt.banks.ceb.dc.service.BankFixture.ACC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.receipt.banks.ceb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.BankReconciliationDownloadImpl;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.BankReconciliationFetchListImpl;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

import org.junit.Rule;
import org.junit.Test;

import standin.HostExample;

/** Which task each handler takes, and how the handlers fail. */
public class HandlerRulesTest {
    /**
     * The handler requests take the status as its int id, not as the enum.
     */
    private static final int PROCESSING = TaskStatus.PROCESSING.getId();

    private static final int DOWNLOADING = TaskStatus.DOWNLOADING.getId();

    @Rule
    public BankFixture fixture = new BankFixture();

    @Test
    public void receiptHandlersTakeOnlyTheirOwnStatus() throws Exception {
        DownloadListTask task = fixture.receiptTask(fixture.login(), ACC);
        BankReceiptFetchListImpl fetchList = new BankReceiptFetchListImpl();
        BankReceiptDownloadImpl download = new BankReceiptDownloadImpl();

        assertTrue(fetchList.match(new BankReceiptHandleRequest(task, PROCESSING)));
        assertFalse(fetchList.match(new BankReceiptHandleRequest(task, DOWNLOADING)));
        assertTrue(download.match(new BankReceiptHandleRequest(task, DOWNLOADING)));
        assertFalse(download.match(new BankReceiptHandleRequest(task, PROCESSING)));
        // Joining with || fails the check if either handler matches; an exception from either
        // would also fail it, so match must handle a null request.
        assertFalse(fetchList.match(null) || download.match(null));
        assertFalse(fetchList.match(new BankReceiptHandleRequest(task, null)) || download.match(new BankReceiptHandleRequest(task, null)));
    }

    @Test
    public void statementHandlersTakeOnlyTheirOwnStatusAndRefuseALoginWithoutStatements() throws Exception {
        ReconciliationInfo task = fixture.statementTask(fixture.login(), ACC);
        BankReconciliationFetchListImpl fetchList = new BankReconciliationFetchListImpl();
        BankReconciliationDownloadImpl download = new BankReconciliationDownloadImpl();

        assertTrue(fetchList.match(new BankReconciliationHandleRequest(task, PROCESSING, null)));
        assertFalse(fetchList.match(new BankReconciliationHandleRequest(task, DOWNLOADING, null)));
        assertTrue(download.match(new BankReconciliationHandleRequest(task, DOWNLOADING, null)));
        assertFalse(download.match(new BankReconciliationHandleRequest(task, PROCESSING, null)));
        assertFalse(fetchList.match(null) || download.match(null));
        assertFalse(fetchList.match(new BankReconciliationHandleRequest(task, null, null))
                || download.match(new BankReconciliationHandleRequest(task, null, null)));

        // The task still names the first login, whose statements are on, so the expected throws
        // come from the login now set on the context.
        fixture.login("supportReconciliation=false");
        BankReconciliationHandleRequest request = new BankReconciliationHandleRequest(task, PROCESSING, null);
        assertThrows(ReceiptException.class, () -> fetchList.match(request));
        assertThrows(ReceiptException.class, () -> download.match(request));
    }

    @Test
    public void downloadsThatGatherNothingThrow() throws Exception {
        String bankLoginId = fixture.login();
        DownloadListTask receiptTask = fixture.receiptTask(bankLoginId, ACC);
        // An empty detail list leaves the download nothing to gather.
        HostExample.storeReceiptDetails(receiptTask, new ArrayList<>());

        // Both messages are compared whole; the statement one ends in a full-width stop and the
        // receipt one does not.
        assertEquals("本次任务获取的回单文件为空",
                assertThrows(ReceiptException.class, () -> HostExample.downloadReceipts(receiptTask)).getMessage());
        List<ReconciliationDetail> noDetails = new ArrayList<>();
        assertEquals("本次任务获取的对账单文件为空。", assertThrows(ReceiptException.class,
                () -> HostExample.downloadStatements(fixture.statementTask(bankLoginId, ACC), noDetails)).getMessage());
    }

    @Test
    public void aZipThatNeverArrivesThrowsWithItsName() throws Exception {
        // This folder is never created; with receiptAchieveWay=bank_login the download looks for
        // the zip under frontProxyPath, while the booking still goes to the bank's HTTP port and
        // succeeds.
        String emptyProxy = fixture.outbox.getPath() + "/nothing-here";
        String bankLoginId = fixture.login("receiptFileType=OFD", "receiptAchieveWay=bank_login", "frontProxyPath=" + emptyProxy);
        DownloadListTask receiptTask = fixture.receiptTask(bankLoginId, ACC);
        HostExample.fetchReceipts(receiptTask);
        ReconciliationInfo statementTask = fixture.statementTask(bankLoginId, ACC);
        List<ReconciliationDetail> statementDetails = HostExample.fetchStatements(statementTask);

        String receiptError = assertThrows(ReceiptException.class, () -> HostExample.downloadReceipts(receiptTask)).getMessage();
        String statementError = assertThrows(ReceiptException.class,
                () -> HostExample.downloadStatements(statementTask, statementDetails)).getMessage();

        // The zip names begin with the booked seqNo, which is the CifNo, DAY with its two dashes
        // and 16 digits, so the name splits into three digit runs at those dashes.
        assertTrue(receiptError, receiptError.matches("压缩包：\\d+-\\d+-\\d+_ofd\\.zip不存在"));
        assertTrue(statementError, statementError.matches("压缩包：\\d+-\\d+-\\d+_statement\\.zip不存在"));
    }

    @Test
    public void anAccountTheBankDoesNotHoldEndsTheListInTheBanksError() throws Exception {
        // "999" is not an account in the sample data, so the list fetch itself throws.
        DownloadListTask task = fixture.receiptTask(fixture.login(), "999");

        RuntimeException error = assertThrows(RuntimeException.class, () -> HostExample.fetchReceipts(task));

        // The bank's own text follows the fixed prefix unchanged, naming the account and the day.
        assertEquals("银行返回错误：no receipts of account 999 on 2026-12-01", error.getMessage());
    }
}
