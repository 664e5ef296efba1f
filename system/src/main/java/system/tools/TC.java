/*
 * Formats numbers and file sizes as German text, with "." for thousands and "," for decimals.
 */
package system.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TC {

    /**
     * German number text; decimals -1 shows as many decimals as needed.
     */
    public static String toString(Number n, int decimals) {
        if (n == null) {
            return null;
        }
        // E.g. 1234.5 with decimals 2 gives "1.234,50".
        DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.GERMANY));
        f.setMinimumFractionDigits(Math.max(decimals, 0));
        f.setMaximumFractionDigits(decimals < 0 ? 340 : decimals);
        // Other Number types go through their text into a BigDecimal.
        return f.format(n instanceof BigDecimal ? n : new BigDecimal(n.toString()));
    }

    public static String toStringFileSize(long bytes) {
        String[] units = { "Bytes", "KB", "MB", "GB", "TB" };
        double size = bytes;
        int unit = 0;
        // Divides by 1024 up to TB; e.g. 1536 gives "1,5 KB", while 1023 stays "1.023 Bytes",
        // since plain bytes get no decimals.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return toString(BigDecimal.valueOf(size), unit == 0 ? 0 : 1) + " " + units[unit];
    }
}
