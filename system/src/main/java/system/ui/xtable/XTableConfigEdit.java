package system.ui.xtable;

import java.util.ArrayList;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

/**
 * Dialog "Tabelle anpassen": a check box per column to show or hide it.
 */
public class XTableConfigEdit {

    /**
     * True when the user confirms with OK; the columns then have their new visibility.
     */
    public boolean open(ArrayList<XTableColumn> columns) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Tabelle anpassen");
        dialog.setHeaderText("Angezeigte Spalten");
        VBox box = new VBox(6);
        ArrayList<CheckBox> checkBoxes = new ArrayList<>();
        for (XTableColumn col : columns) {
            CheckBox cb = new CheckBox(col.getVisibleName());
            cb.setSelected(col.isVisible());
            checkBoxes.add(cb);
        }
        box.getChildren().addAll(checkBoxes);
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return false;
        }
        for (int i = 0; i < columns.size(); i++) {
            columns.get(i).setVisible(checkBoxes.get(i).isSelected());
        }
        return true;
    }
}
