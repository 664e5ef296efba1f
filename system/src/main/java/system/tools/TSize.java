package system.tools;

import javafx.scene.text.Font;

/**
 * Sizes in pixels at the default font size of 13, scaled to the font size of this screen.
 */
public class TSize {

    public static final double iconExtraLarge = 48.0;

    public static double scalePx(double px) {
        return px * Font.getDefault().getSize() / 13.0;
    }
}
