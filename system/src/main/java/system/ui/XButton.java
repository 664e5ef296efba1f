package system.ui;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.paint.Color;

import system.tools.TStyle;

/**
 * A button with an icon glyph and a text.
 */
public class XButton extends Button {

    public XButton(String icon, String text) {
        super(text, new XLabel(icon));
    }

    /**
     * The style sets the icon size, which puts the icon above the text.
     */
    public XButton(String icon, String text, TStyle style, Color color) {
        this(icon, text);
        XLabel label = (XLabel) getGraphic();
        if (style != null) {
            label.setStyle("-fx-font-size: " + style.getIconSize() + "px;");
            setContentDisplay(ContentDisplay.TOP);
        }
        if (color != null) {
            label.setTextFill(color);
        }
    }
}
