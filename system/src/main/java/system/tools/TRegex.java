/*
 * Regex helpers that accept null. matches needs the whole string to match, not just a part of it.
 */
package system.tools;

public class TRegex {

    public static String removeWhitespaces(String s) {
        return s == null ? null : s.replaceAll("\\s+", "");
    }

    public static boolean matches(String s, String regex) {
        return s != null && s.matches(regex);
    }
}
