/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;

/** A receipt task: one bank login's account and date. */
public class DownloadListTask {
    private final long id;

    private final String bankLoginId;

    private final String bankVersionId;

    private final String accNo;

    private final LocalDate transDate;

    public DownloadListTask(long id, String bankLoginId, String bankVersionId, String accNo, LocalDate transDate) {
        this.id = id;
        this.bankLoginId = bankLoginId;
        this.bankVersionId = bankVersionId;
        this.accNo = accNo;
        this.transDate = transDate;
    }

    public long getId() {
        return id;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public String getAccNo() {
        return accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }
}
