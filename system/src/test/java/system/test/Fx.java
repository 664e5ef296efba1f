package system.test;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import system.tools.TMsg;

/**
 * Drives JavaFX in tests: runs code on the JavaFX thread and answers the dialogs that a job opens,
 * as a user would, by clicking their buttons.
 */
public class Fx {

    static {
        new JFXPanel();
        Platform.setImplicitExit(false);
    }

    public static <T> T run(Callable<T> call) {
        return TMsg.onFx(call);
    }

    /**
     * Starts a job on the JavaFX thread without waiting for it (it may open modal windows).
     */
    public static <T> Future<T> start(Callable<T> call) {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    /**
     * Starts a job on a thread of its own (for jobs that the program calls outside JavaFX).
     */
    public static <T> Future<T> background(Callable<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Waits for a window with the given title or a text that contains the given text.
     */
    public static Window waitFor(String text) {
        for (int i = 0; i < 200; i++) {
            Window s = run(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene() != null
                            && ((w instanceof Stage && text.equals(((Stage) w).getTitle())) || texts(w.getScene().getRoot()).contains(text))) {
                        return w;
                    }
                }
                return null;
            });
            if (s != null) {
                return s;
            }
            sleep(50);
        }
        throw new AssertionError("no window shows: " + text);
    }

    /**
     * Clicks the button with the given text in the window that shows the given text; returns all
     * the texts that window showed.
     */
    public static String click(String windowText, String button) {
        Window stage = waitFor(windowText);
        return run(() -> {
            String all = texts(stage.getScene().getRoot());
            find(stage.getScene().getRoot(), button).fire();
            return all;
        });
    }

    /**
     * The texts of all labelled controls and dialog texts under the node.
     */
    public static String texts(Node node) {
        StringBuilder b = new StringBuilder();
        if (node instanceof DialogPane) {
            b.append(((DialogPane) node).getHeaderText()).append('\n').append(((DialogPane) node).getContentText()).append('\n');
        }
        if (node instanceof Labeled) {
            b.append(((Labeled) node).getText()).append('\n');
        }
        if (node instanceof javafx.scene.control.TextInputControl) {
            b.append(((javafx.scene.control.TextInputControl) node).getText()).append('\n');
        }
        if (node instanceof javafx.scene.Parent) {
            for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                b.append(texts(child));
            }
        }
        return b.toString();
    }

    public static Button find(Node node, String text) {
        if (node instanceof Button && text.equals(((Button) node).getText())) {
            return (Button) node;
        }
        if (node instanceof javafx.scene.Parent) {
            for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                Button b = find(child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
