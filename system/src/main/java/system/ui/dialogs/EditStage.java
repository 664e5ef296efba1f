package system.ui.dialogs;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;

import system.status.Status;

/**
 * A modal form for one edit object: onInit fills the form, onInitToolBar the tool bar, and
 * onOkClicked decides whether OK closes it.
 */
public abstract class EditStage extends BaseStage {

    protected final Status status = new Status();
    private final ToolBar toolBar = new ToolBar();
    private boolean okAccepted = false;

    protected abstract void onInit(Object editObject, BorderPane editPane);

    protected abstract void onInitToolBar(Object editObject, ToolBar toolBar);

    /**
     * false keeps the form open.
     */
    protected abstract boolean onOkClicked(Object editObject);

    public ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Shows the form and waits; true when it was closed with an accepted OK. Errors left in status
     * by onInit are shown instead of the form.
     */
    public boolean open(Object editObject) {
        BorderPane editPane = new BorderPane();
        onInit(editObject, editPane);
        if (status.hasErrors()) {
            MsgStatus.msg(getOwner(), getWindowTitle(), status);
            return false;
        }
        onInitToolBar(editObject, toolBar);

        Button ok = new Button("OK");
        Button cancel = new Button("Abbrechen");
        ok.setDefaultButton(true);
        cancel.setCancelButton(true);
        ok.setOnAction(event -> {
            if (onOkClicked(editObject)) {
                okAccepted = true;
                close();
            }
        });
        cancel.setOnAction(event -> close());
        HBox buttons = new HBox(10, ok, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));
        editPane.setPadding(new Insets(10));

        BorderPane root = new BorderPane(editPane, toolBar.getItems().isEmpty() ? null : toolBar, null, buttons, null);
        setScene(new Scene(root));
        setTitle(getWindowTitle());
        initModality(Modality.APPLICATION_MODAL);
        setMaximized(getStageSize() == StageSize.maximized);
        showAndWait();
        return okAccepted;
    }
}
