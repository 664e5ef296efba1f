/*
 * Runs a subclass's call() on a daemon thread while an application-modal window shows the task's
 * message, progress and a cancel button. On success the window closes and onSuccess runs; on
 * failure it closes and the exception is shown in an error dialog. The cancel button only sets a
 * flag and does not cancel the task, so call() has to check isCanceledByUser to end early.
 */
package system.ui.wait;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import system.tools.TMsg;

/**
 * A task that start() runs in the background under a small wait window with its message,
 * progress and a cancel button. onSuccess runs on the JavaFX thread once call() has returned.
 */
public abstract class WaitTask extends Task<Object> {

    private boolean canceledByUser = false;

    public abstract void onSuccess();

    public void start() {
        Stage stage = new Stage();
        Label message = new Label();
        // The bindings make the label and bar follow updateMessage and updateProgress. Until
        // progress is reported, the bar stays indeterminate.
        message.textProperty().bind(messageProperty());
        ProgressBar progress = new ProgressBar();
        progress.progressProperty().bind(progressProperty());
        Button cancel = new Button("Abbrechen");
        cancel.setOnAction(event -> {
            canceledByUser = true;
            cancel.setDisable(true);
        });
        VBox box = new VBox(10, message, progress, cancel);
        box.setPadding(new Insets(20));
        stage.setScene(new Scene(box));
        stage.setTitle("Bitte warten");
        stage.initModality(Modality.APPLICATION_MODAL);

        // Both handlers run on the JavaFX thread once the task changes state.
        setOnSucceeded(event -> {
            stage.close();
            onSuccess();
        });
        setOnFailed(event -> {
            stage.close();
            TMsg.error(null, null, "Fehler bei der Ausführung", String.valueOf(getException()));
        });
        stage.show();
        // The thread is named after the subclass and is a daemon, so it does not keep the JVM
        // alive at exit.
        Thread thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isCanceledByUser() {
        return canceledByUser;
    }

    /**
     * Widened from protected to public so code outside the task can report text. Task forwards the
     * value to the JavaFX thread, where the bound label picks it up.
     */
    @Override
    public void updateMessage(String message) {
        super.updateMessage(message);
    }

    /**
     * Public for the same reason as updateMessage; the bound progress bar shows workDone divided
     * by max.
     */
    @Override
    public void updateProgress(long workDone, long max) {
        super.updateProgress(workDone, max);
    }
}
