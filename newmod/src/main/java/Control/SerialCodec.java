package Control;

/**
 * Reads the version out of a licence serial: its last four characters are the hex sum of the
 * bytes before them plus the version, "X"-padded to four.
 */
public final class SerialCodec {

    /**
     * 0 when the serial carries no readable version.
     */
    public static int versionOf(String serial) {
        try {
            int split = serial.length() - 4;
            int sum = 0;
            for (byte b : serial.substring(0, split).getBytes()) {
                sum += b;
            }
            return Integer.parseInt(serial.substring(split).replace("X", ""), 16) - sum;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String versionName(String program, int version) {
        return "Version " + version;
    }
}
