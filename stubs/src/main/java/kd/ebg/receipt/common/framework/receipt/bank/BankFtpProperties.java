/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/** Where a bank login's files are picked up: over SFTP ("sftp") or from the front proxy's folder ("bank_login"). */
public class BankFtpProperties {
    @EBConfigMark(name = "receiptAchieveWay", defaultValue = "sftp")
    private String receiptAchieveWay;

    @EBConfigMark(name = "ftpPath")
    private String ftpPath;

    @EBConfigMark(name = "frontProxyPath")
    private String frontProxyPath;

    @EBConfigMark(name = "sftpHost", defaultValue = "127.0.0.1")
    private String sftpHost;

    @EBConfigMark(name = "sftpPort", defaultValue = "22")
    private String sftpPort;

    @EBConfigMark(name = "sftpUser")
    private String sftpUser;

    @EBConfigMark(name = "sftpPassword", dataType = ConfigDataType.PASSWORD)
    private String sftpPassword;

    public String getReceiptAchieveWay() {
        return receiptAchieveWay;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public String getFrontProxyPath() {
        return frontProxyPath;
    }

    public String getSftpHost() {
        return sftpHost;
    }

    public int getSftpPort() {
        return Integer.parseInt(sftpPort);
    }

    public String getSftpUser() {
        return sftpUser;
    }

    public String getSftpPassword() {
        return sftpPassword;
    }
}
