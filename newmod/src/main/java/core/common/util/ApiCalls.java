package core.common.util;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

import Control.Settings;
import system.tools.TCal;

/**
 * The installation's serial and the date texts of the update club.
 */
public final class ApiCalls {

    /**
     * This installation's own serial (setting Serial); null when it has none.
     */
    public static String serialNumber() {
        return Settings.get("Serial");
    }

    /**
     * yyyy-MM-dd, as the update server takes dates.
     */
    public static String formatServerDate(Calendar c) {
        return c == null ? null : TCal.toStringSql(new Date(c.getTimeInMillis()).toLocalDate());
    }

    /**
     * dd.MM.yyyy; empty for no date.
     */
    public static String formatDate(Calendar c) {
        return c == null ? "" : TCal.toString(new Date(c.getTimeInMillis()));
    }

    /**
     * The date; month counts from 1.
     */
    public static Calendar createDate(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day);
    }
}
