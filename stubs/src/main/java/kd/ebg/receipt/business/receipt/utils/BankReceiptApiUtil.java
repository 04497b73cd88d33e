/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.business.receipt.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

/**
 * The front proxy: the folder (frontProxyPath of the context's bank login) where the bank front
 * end leaves its files, one folder per day.
 */
public class BankReceiptApiUtil {
    private final LocalDate transDate;

    /** The account is not needed to find a file in the proxy's folder. */
    public BankReceiptApiUtil(String accNo, LocalDate transDate) {
        this.transDate = transDate;
    }

    /** The names of the files of the day that contain match; an empty list when there are none. */
    public List<String> getFileByName(String match) {
        BankFtpProperties properties = EBConfigBuilder.getInstance()
                .buildConfig(BankFtpProperties.class, EBContext.getContext().getBankLoginID());
        File[] files = new File(properties.getFrontProxyPath(), LocalDateUtil.formatDate(transDate)).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains(match)) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    /** Copies dir/fileName into localDir and says whether it did. */
    public boolean downloadReceiptFileWithPath(String dir, String fileName, String localDir) {
        File source = new File(dir, fileName);
        if (!source.isFile()) {
            return false;
        }
        try {
            Files.createDirectories(new File(localDir).toPath());
            Files.copy(source.toPath(), new File(localDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
