/*
 * Checks the eBay connection in the background. call asks the server for its current time with the
 * account's settings and returns either that time or an Exception carrying the collected error
 * text. onSuccess then shows an info or error dialog owned by the given stage.
 */
package newmod.ebay.ui;

import java.time.ZonedDateTime;

import javafx.stage.Stage;

import common.ebay.api.ApiCalls;
import newmod.ebay2.EbayAccount;
import system.status.Status;
import system.tools.TCal;
import system.tools.TMsg;
import system.ui.wait.WaitTask;

/**
 * Mit dieser Aufgabe wird die ebay-Schnittstelle durch einen Test
 * auf das korrekte Setzen der Einstellungen überprüft.
 */
final class ConnectionTestTask extends WaitTask
{
    private Stage owner;
    private EbayAccount account;


    ConnectionTestTask(AccountEditStage editStage, Stage owner,
                       EbayAccount account)
    {
        super();

        this.owner = owner;
        this.account = account;
    }

    @Override
    public final void onSuccess()
    {
        // The type of the value returned by call selects the dialog: a time means success and an
        // Exception means failure.
        Object result = this.getValue();
        if (result instanceof ZonedDateTime)
        {
            ZonedDateTime ebayTime = (ZonedDateTime) result;
            String time = TCal.toStringSec(ebayTime);
            TMsg.info(this.owner, null, "Verbindungstest war erfolgreich",
                      "Zeitanfrage an Server liefert aktuelle ebay-Zeit:\n" + time);
        }
        else if (result instanceof Exception)
        {
            Exception e = (Exception) result;
            String s = e.getLocalizedMessage();
            TMsg.error(this.owner, null, "Verbindungstest fehlgeschlagen", s);
        }
    }

    @Override
    protected final Object call()
    {
        this.updateMessage("Versuche, eine Verbindung zum ebay-Server aufzubauen...");

        // Errors recorded by getEbayTime reach the dialog as the message of the returned exception.
        Status status = new Status();
        ZonedDateTime ebayTime = ApiCalls.getEbayTime(this.account, status);

        return ebayTime != null ? ebayTime : new Exception(status.getErrorString());
    }

}
