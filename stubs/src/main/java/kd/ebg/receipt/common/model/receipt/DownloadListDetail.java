/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.constant.UploadStatusEnum;

/** One file of a receipt task: its local name, its link at the bank, and the task's account and date. */
public class DownloadListDetail {
    private String fileName;

    private String fileLink;

    private String bankFilePath;

    private final int uploadFlag = UploadStatusEnum.NOT_UPLOADED.getId();

    private String accNo;

    private LocalDate transDate;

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

    public void setBankFilePath(String bankFilePath) {
        this.bankFilePath = bankFilePath;
    }

    public int getUploadFlag() {
        return uploadFlag;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }
}
