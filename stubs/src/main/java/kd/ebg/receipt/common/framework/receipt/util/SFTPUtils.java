/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/** SFTP to the server of a bank login's BankFtpProperties, through JSch. */
public class SFTPUtils {
    private static final int TIMEOUT_MILLIS = 10000;

    private static final SFTPUtils INSTANCE = new SFTPUtils();

    public static SFTPUtils getInstance() {
        return INSTANCE;
    }

    public boolean isAbort(ChannelSftp sftp) {
        return sftp == null || !sftp.isConnected();
    }

    public ChannelSftp getSftp(String bankLoginId) {
        BankFtpProperties properties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        try {
            Session session = new JSch().getSession(properties.getSftpUser(), properties.getSftpHost(), properties.getSftpPort());
            session.setPassword(properties.getSftpPassword());
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(TIMEOUT_MILLIS);
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT_MILLIS);
            return sftp;
        } catch (JSchException e) {
            throw new ReceiptException(e);
        }
    }

    /** Copies dir/fileName into localDir (made if absent); false when it can't. */
    public boolean downloadSingleFile(String dir, String fileName, String localDir, ChannelSftp sftp) {
        new File(localDir).mkdirs();
        try {
            sftp.get(dir + "/" + fileName, new File(localDir, fileName).getPath());
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public boolean isDirExist(String dir, ChannelSftp sftp) {
        try {
            return sftp.stat(dir).isDir();
        } catch (SftpException e) {
            return false;
        }
    }

    public void close(ChannelSftp sftp) {
        if (sftp == null) {
            return;
        }
        sftp.disconnect();
        try {
            sftp.getSession().disconnect();
        } catch (JSchException e) {
            throw new ReceiptException(e);
        }
    }
}
