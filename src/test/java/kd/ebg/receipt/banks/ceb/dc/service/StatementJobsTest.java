/*
 * Runs the statement fetch and download jobs through HostExample against BankFixture. Fetching a
 * task gives one detail whose booked zip ends in _reconciliation_ofd.zip. Downloading feeds those
 * fetched details back in and yields one text file named after the account and date.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import static kd.ebg.receipt.banks.ceb.dc.service.BankFixture.ACC;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

import org.junit.Rule;
import org.junit.Test;

import standin.HostExample;

/** The statement jobs, through the handlers as the host example joins them, against the bank stand-in. */
public class StatementJobsTest {
    @Rule
    public BankFixture fixture = new BankFixture();

    @Test
    public void statementListBooksOneZipWhoseLinkNamesTheBatch() throws Exception {
        ReconciliationInfo task = fixture.statementTask(fixture.login(), ACC);

        List<ReconciliationDetail> details = HostExample.fetchStatements(task);

        assertEquals(1, details.size());
        BankFixture.assertBooked(details.get(0).getFileName(), "_reconciliation_ofd.zip", details.get(0).getFileLink());
    }

    @Test
    public void statementDownloadUnpacksTheBookedZipAsAccountDateName() throws Exception {
        // The login sets receiptAchieveWay=bank_login, which BankFtpProperties reads as taking
        // files from the front proxy's folder rather than over SFTP.
        ReconciliationInfo task = fixture.statementTask(fixture.login("receiptAchieveWay=bank_login"), ACC);

        // The download step takes the fetched details as its input, so fetch runs first on the
        // same task.
        List<ReconciliationDetail> files = HostExample.downloadStatements(task, HostExample.fetchStatements(task));

        assertEquals(1, files.size());
        assertEquals(ACC + "_2026-12-01_daily_statement.txt", files.get(0).getFileName());
        // BankFixture.statementFiles() must list only the unpacked name.
        assertEquals(Collections.singletonList(files.get(0).getFileName()), BankFixture.statementFiles());
    }
}
