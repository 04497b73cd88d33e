/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;

/**
 * Builds a bank login's settings from <bankLoginId>.properties in the folder that the system
 * property ebg.settings.dir names: each field marked @EBConfigMark gets the value of the mark's
 * name, else its defaultValue.
 */
public class EBConfigBuilder {
    public static final String SETTINGS_DIR = "ebg.settings.dir";

    private static final EBConfigBuilder INSTANCE = new EBConfigBuilder();

    public static EBConfigBuilder getInstance() {
        return INSTANCE;
    }

    public <T> T buildConfig(Class<T> type, String bankLoginId) {
        Properties settings = load(bankLoginId);
        try {
            T config = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                EBConfigMark mark = field.getAnnotation(EBConfigMark.class);
                if (mark != null) {
                    field.setAccessible(true);
                    field.set(config, settings.getProperty(mark.name(), mark.defaultValue()));
                }
            }
            return config;
        } catch (ReflectiveOperationException e) {
            throw new ReceiptException(e);
        }
    }

    private Properties load(String bankLoginId) {
        File file = new File(System.getProperty(SETTINGS_DIR, "."), bankLoginId + ".properties");
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            throw new ReceiptException("no settings for bank login " + bankLoginId + ": " + file);
        }
        return settings;
    }
}
