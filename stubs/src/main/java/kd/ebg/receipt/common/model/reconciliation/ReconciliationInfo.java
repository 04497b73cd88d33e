/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.model.reconciliation;

import java.time.LocalDate;

import kd.ebg.receipt.common.model.receipt.DownloadListTask;

/** A statement task: the same fields as a receipt task. */
public class ReconciliationInfo extends DownloadListTask {
    public ReconciliationInfo(long id, String bankLoginId, String bankVersionId, String accNo, LocalDate transDate) {
        super(id, bankLoginId, bankVersionId, accNo, transDate);
    }
}
