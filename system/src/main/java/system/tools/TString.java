package system.tools;

public class TString {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isSet(String s) {
        return !isEmpty(s);
    }

    /**
     * all=true: true when every string is empty; all=false: true when any string is empty.
     */
    public static boolean isEmptyMulti(boolean all, String... strings) {
        for (String s : strings) {
            if (isEmpty(s) != all) {
                return !all;
            }
        }
        return all;
    }

    public static boolean checkLength(String s, int min, int max) {
        return s != null && s.length() >= min && s.length() <= max;
    }

    public static String cutLength(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * The value when it is set, else the default.
     */
    public static String getString(String value, String defaultValue) {
        return isSet(value) ? value : defaultValue;
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Joins a and b with the separator when both are set, else gives the one that is set, else
     * the default.
     */
    public static String concat(String a, String separator, String b, String defaultValue) {
        if (isSet(a) && isSet(b)) {
            return a + separator + b;
        }
        return isSet(a) ? a : isSet(b) ? b : defaultValue;
    }
}
