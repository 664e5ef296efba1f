package system.ui;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;

/**
 * A label that shows an icon glyph, optionally in a colour.
 */
public class XLabel extends Label {

    public XLabel() {
        super();
    }

    public XLabel(String icon) {
        super(icon);
    }

    public XLabel(String icon, Color color) {
        super(icon);
        setTextFill(color);
    }
}
