/*
 * Shared colour constants for the user interface; positive is a dark green.
 */
package system.tools;

import javafx.scene.paint.Color;

public class TColor {

    public static final Color positive = Color.web("#2e7d32");
}
