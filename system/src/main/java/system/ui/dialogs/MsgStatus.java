/*
 * Gathers the error, warning and info texts of a Status into one message. It shows that message as
 * an error dialog when there are errors, otherwise as an information dialog.
 */
package system.ui.dialogs;

import javafx.stage.Window;

import system.status.Status;
import system.tools.TMsg;
import system.tools.TStringBuilder;

/**
 * Shows the errors, warnings and infos of a Status under a header.
 */
public class MsgStatus {

    public static void msg(Window owner, String header, Status st) {
        TStringBuilder b = new TStringBuilder();
        append(b, "Fehler:", st.getErrorString());
        append(b, "Warnungen:", st.getWarningString());
        append(b, "", st.getInfoString());
        if (st.hasErrors()) {
            TMsg.error(owner, null, header, b.toString());
        } else {
            TMsg.info(owner, null, header, b.toString());
        }
    }

    private static void append(TStringBuilder b, String heading, String text) {
        // Empty sections are skipped. The empty heading used for infos adds the text without a
        // heading line.
        if (!text.isEmpty()) {
            b.add(heading.isEmpty() ? text + "\n" : heading + "\n" + text + "\n");
        }
    }
}
