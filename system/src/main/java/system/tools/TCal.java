/*
 * Converts between dates in java.sql, java.time and Calendar form and turns them into German
 * texts. Date and Timestamp texts use their own local value, while ZonedDateTime texts are first
 * moved into the JVM's time zone.
 */
package system.tools;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date tools. Texts are German (dd.MM.yyyy) and in the local time zone; null gives null.
 */
public class TCal {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter MIN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter SEC = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * ISO form yyyy-MM-dd, as SQL expects it.
     */
    public static String toStringSql(LocalDate date) {
        return date == null ? null : date.toString();
    }

    public static String toString(Date date) {
        return date == null ? null : DATE.format(date.toLocalDate());
    }

    public static String toString(Timestamp ts) {
        // The timestamp's own wall time to the minute, with no zone change.
        return ts == null ? null : MIN.format(ts.toLocalDateTime());
    }

    public static String toString(ZonedDateTime zdt) {
        // E.g. 10:15Z shows as 12:15 in a zone two hours ahead of UTC.
        return zdt == null ? null : MIN.format(zdt.withZoneSameInstant(ZoneId.systemDefault()));
    }

    public static String toStringSec(ZonedDateTime zdt) {
        return zdt == null ? null : SEC.format(zdt.withZoneSameInstant(ZoneId.systemDefault()));
    }

    /**
     * Reads a timestamp that was stored as UTC wall time.
     */
    public static ZonedDateTime toZonedDateTimeUTC(Timestamp ts) {
        // Reads what Conn binds for a ZonedDateTime: 10:15 stored comes back as 10:15Z.
        return ts == null ? null : ts.toLocalDateTime().atZone(ZoneOffset.UTC);
    }

    public static Calendar toCalendar(ZonedDateTime zdt) {
        return zdt == null ? null : GregorianCalendar.from(zdt);
    }

    public static ZonedDateTime toZonedDateTime(Calendar cal) {
        // Keeps the calendar's own time zone rather than the system one.
        return cal == null ? null : ZonedDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
    }
}
