/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.model.reconciliation;

/** One file of a statement task: its local name and its link at the bank. */
public class ReconciliationDetail {
    private String fileName;

    private String fileLink;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileLink() {
        return fileLink;
    }

    public void setFileLink(String fileLink) {
        this.fileLink = fileLink;
    }
}
