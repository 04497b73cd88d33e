package kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd;

/**
 * One file of a b2e004034 / b2e004037 query result: the zip's name and its path at the bank.
 */
public class ReceiptQueryInfo {
    private String fileName;

    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
