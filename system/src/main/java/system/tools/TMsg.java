/*
 * Builds and shows modal alert and text-input dialogs and returns the user's answer. Each dialog
 * is built and shown inside onFx. On the JavaFX thread onFx runs it inline; from any other thread
 * it queues it with runLater and blocks until the dialog is closed. Before showing, init applies
 * the owner, title, header and resizability to each dialog.
 */
package system.tools;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

/**
 * JavaFX message dialogs. Called from another thread, they show on the JavaFX thread and wait.
 */
public class TMsg {

    public static void error(Window owner, String title, String header, String detail) {
        show(owner, AlertType.ERROR, title == null ? "Fehler" : title, header, detail);
    }

    public static void info(Window owner, String title, String header, String text) {
        show(owner, AlertType.INFORMATION, title == null ? "Information" : title, header, text);
    }

    public static boolean confirmDelete(Window owner, String header, String text) {
        return confirm(owner, "Löschen", header, text, "Löschen", "Abbrechen");
    }

    /**
     * True when the user chooses the OK button.
     */
    public static boolean confirm(Window owner, String title, String header, String text, String okText, String cancelText) {
        // The OK button type is created outside the lambda so the answer can be compared with this
        // exact instance. Cancel, or closing the window, gives another button or none, so the
        // result is false.
        ButtonType ok = new ButtonType(okText, ButtonData.OK_DONE);
        return onFx(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION, text == null ? "" : text, ok, new ButtonType(cancelText, ButtonData.CANCEL_CLOSE));
            init(alert, owner, title, header);
            return alert.showAndWait().filter(ok::equals).isPresent();
        });
    }

    /**
     * The text typed, or null when cancelled.
     */
    public static String input(Window owner, String title, String header, String label, String defaultValue) {
        return onFx(() -> {
            TextInputDialog dialog = new TextInputDialog(defaultValue);
            dialog.setContentText(label);
            init(dialog, owner, title, header);
            Optional<String> result = dialog.showAndWait();
            // Cancel leaves the Optional empty, which gives null. OK with an empty field gives the
            // empty string, not null.
            return result.orElse(null);
        });
    }

    private static void show(Window owner, AlertType type, String title, String header, String text) {
        onFx(() -> {
            Alert alert = new Alert(type, text == null ? "" : text);
            init(alert, owner, title, header);
            // The result is returned only so the lambda fits Callable; show ignores it and just
            // blocks until the alert closes.
            return alert.showAndWait();
        });
    }

    private static void init(javafx.scene.control.Dialog<?> dialog, Window owner, String title, String header) {
        // Without an owner the dialog is not tied to any window.
        if (owner != null) {
            dialog.initOwner(owner);
        }
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setResizable(true);
    }

    public static <T> T onFx(Callable<T> call) {
        try {
            // Code already on the JavaFX thread runs inline, because queuing it with runLater and
            // then waiting would block the very thread that has to run it.
            if (Platform.isFxApplicationThread()) {
                return call.call();
            }
            FutureTask<T> task = new FutureTask<>(call);
            Platform.runLater(task);
            // get blocks the calling thread until the JavaFX thread has run the callable. An
            // exception thrown by the callable arrives wrapped in an ExecutionException.
            return task.get();
        } catch (Exception e) {
            // Every failure, including an interrupted wait, leaves as an unchecked
            // IllegalStateException that keeps the cause.
            throw new IllegalStateException(e);
        }
    }
}
