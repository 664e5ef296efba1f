/*
 * Width presets per kind of column data: each constant holds minimum, preferred and maximum widths
 * that the getters scale with TSize.scalePx. XTableFkt.render also uses the constant to choose how
 * a value is formatted.
 */
package system.ui.xtable;

import system.tools.TSize;

public enum XTableColType {
    date(64.0, 80.0, 96.0),
    timestamp(160.0, 176.0, 192.0),
    timestampUTCsec(90.0, 100.0, 110.0),
    timestampUTC(90.0, 100.0, 110.0),
    stringVeryShort(48.0, 64.0, 80.0),
    stringShort(80.0, 112.0, 160.0),
    stringAverage(80.0, 288.0, 400.0),
    stringLong(80.0, 400.0, 1600.0),
    intNumber(48.0, 64.0, 80.0),
    fileSize(96.0, 112.0, 128.0),
    decimalVarLength(48.0, 64.0, 80.0),
    currency(80.0, 96.0, 112.0),
    bool(32.0, 48.0, 64.0);

    private final double minWidth;
    private final double maxWidth;
    private final double prefWidth;

    /**
     * Arguments come in the order min, pref, max. For example, stringLong gives 80, 400 and 1600
     * before scaling.
     */
    XTableColType(double min, double pref, double max) {
        this.minWidth = min;
        this.maxWidth = max;
        this.prefWidth = pref;
    }

    protected double getMinWidth() {
        return TSize.scalePx(minWidth);
    }

    protected double getMaxWidth() {
        return TSize.scalePx(maxWidth);
    }

    protected double getPrefWidth() {
        return TSize.scalePx(prefWidth);
    }

    @Override
    public String toString() {
        return name();
    }
}
