/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.bank.task.reconciliation;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;

/** A statement task offered to a handler in one status, with the details fetched for it so far. */
public class BankReconciliationHandleRequest {
    private final ReconciliationInfo task;

    private final Integer taskStatus;

    private final List<ReconciliationDetail> details;

    public BankReconciliationHandleRequest(ReconciliationInfo task, Integer taskStatus, List<ReconciliationDetail> details) {
        this.task = task;
        this.taskStatus = taskStatus;
        this.details = details;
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

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public List<ReconciliationDetail> getDetails() {
        return details;
    }

    public ReconciliationInfo getTask() {
        return task;
    }
}
