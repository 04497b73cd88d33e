/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.egf.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Dates as yyyy-MM-dd. */
public class LocalDateUtil {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static String formatDate(LocalDate date) {
        return DATE.format(date);
    }

    public static String formatDate(LocalDateTime dateTime) {
        return DATE.format(dateTime);
    }

    public static LocalDate parserDate(String text) {
        return LocalDate.parse(text, DATE);
    }
}
