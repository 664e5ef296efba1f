package Tools.util;

public final class IntParser {

    /**
     * The number in the text, blanks around it ignored; throws NumberFormatException for any other
     * text.
     */
    public static int parse(String text) {
        return Integer.parseInt(text.trim());
    }
}
