package ui.dialogs.common;

import javafx.stage.Window;

import system.tools.TMsg;

/**
 * Message dialogs; from any thread, they wait for the user.
 */
public final class ApiCalls {

    public static void showError(Window owner, String text) {
        TMsg.error(owner, null, null, text);
    }

    public static void showInfo(Window owner, String text) {
        TMsg.info(owner, null, null, text);
    }

    /**
     * True when the user chooses OK.
     */
    public static boolean confirm(Window owner, String text) {
        return TMsg.confirm(owner, "Bestätigen", null, text, "OK", "Abbrechen");
    }
}
