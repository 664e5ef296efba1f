/*
 * Mutable holder for an icon size in pixels, 16 by default. Each call to getDefaultIconStyle
 * returns a new instance.
 */
package system.tools;

/**
 * The look of an icon.
 */
public class TStyle {

    private double iconSize = 16.0;

    public static TStyle getDefaultIconStyle() {
        return new TStyle();
    }

    public void setIconSize(double iconSize) {
        this.iconSize = iconSize;
    }

    public double getIconSize() {
        return iconSize;
    }
}
