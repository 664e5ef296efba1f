package system.tools;

/**
 * Icon glyphs shown as label text. Placeholders until the program has its icon set.
 */
public class TIcons {

    public static final String listBorder = "\u2630";
    public static final String plus = "+";
    public static final String zahnrad = "\u2699";
    public static final String zahnraeder = "\u2699";
    public static final String info = "i";
    public static final String refresh = "\u21bb";
    public static final String laptop = "";
}
