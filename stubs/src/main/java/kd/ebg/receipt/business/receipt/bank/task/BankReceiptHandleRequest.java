/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.bank.task;

import java.time.LocalDate;

import kd.ebg.receipt.common.model.receipt.DownloadListTask;

/** A receipt task offered to a handler in one status. */
public class BankReceiptHandleRequest {
    private final DownloadListTask task;

    private final Integer taskStatus;

    public BankReceiptHandleRequest(DownloadListTask task, Integer taskStatus) {
        this.task = task;
        this.taskStatus = taskStatus;
    }

    public String getBankLoginId() {
        return task.getBankLoginId();
    }

    public String getBankVersionId() {
        return task.getBankVersionId();
    }

    public String getAccNo() {
        return task.getAccNo();
    }

    public LocalDate getTransDate() {
        return task.getTransDate();
    }

    public long getTaskId() {
        return task.getId();
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }
}
