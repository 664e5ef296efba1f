/*
 * Collects options as code, label and description entries. On show it passes a lambda that builds
 * a modal JavaFX window to TMsg.onFx, and it returns what the lambda yields. The lambda waits
 * until a button is pressed or the window is closed.
 */
package Tools.dialog;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import system.tools.TMsg;

/**
 * A choice between options: a text, then a line per option with its button and description, and a
 * cancel line. show() gives the chosen option's code, or -1 when cancelled.
 */
public final class OptionDialog {

    private final String title;
    private final String text;
    private final int defaultCode;
    /**
     * Each entry is {Integer code, String label, String description}; show reads them by these
     * indexes and casts them back.
     */
    private final ArrayList<Object[]> options = new ArrayList<>();

    /**
     * defaultCode: the option whose button Enter chooses.
     */
    public OptionDialog(String title, String text, int defaultCode) {
        this.title = title;
        this.text = text;
        this.defaultCode = defaultCode;
    }

    /**
     * icon: not shown yet.
     */
    public void addOption(int code, String icon, String label, String description) {
        // The icon argument is dropped; only code, label and description are stored.
        options.add(new Object[] { code, label, description });
    }

    public void addCancelOption(String description) {
        // Code -1 equals what show returns when the window is closed without a choice, so choosing
        // cancel and closing the window look the same to the caller.
        addOption(-1, null, "Abbrechen", description);
    }

    public int show() {
        return TMsg.onFx(() -> {
            Stage stage = new Stage();
            // One-element array so that the button handlers, which can only capture effectively
            // final values, can write the chosen code; it stays -1 if the window is closed some
            // other way.
            int[] chosen = { -1 };
            GridPane grid = new GridPane();
            grid.setHgap(12);
            grid.setVgap(10);
            grid.setPadding(new Insets(16));
            grid.add(new Label(text), 0, 0, 2, 1);
            int row = 1;
            for (Object[] option : options) {
                Button button = new Button((String) option[1]);
                button.setMaxWidth(Double.MAX_VALUE);
                // Every option whose code equals defaultCode is marked as default, and the option
                // with code -1 becomes the cancel button, so Escape picks it.
                button.setDefaultButton((int) option[0] == defaultCode);
                button.setCancelButton((int) option[0] == -1);
                button.setOnAction(event -> {
                    chosen[0] = (int) option[0];
                    stage.close();
                });
                // Row 0 holds the text spanning both columns, so the options start at row 1, with
                // the button on the left and the description on the right.
                grid.addRow(row++, button, new Label((String) option[2]));
            }
            stage.setTitle(title);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(grid));
            // Waits here until the stage closes; application modality keeps the program's other
            // windows from taking input in the meantime.
            stage.showAndWait();
            return chosen[0];
        });
    }
}
