/*
 * Walks a JavaFX node tree and switches every text input in it between editable and read-only.
 */
package system.tools;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextInputControl;

public class TFx {

    /**
     * Sets every text field under the node editable or read-only.
     */
    public static void setEditable(boolean editable, Node node) {
        // A text control is set directly and its own children are not visited; any other parent
        // recurses into its children, and other leaf nodes are left alone.
        if (node instanceof TextInputControl) {
            ((TextInputControl) node).setEditable(editable);
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                setEditable(editable, child);
            }
        }
    }
}
