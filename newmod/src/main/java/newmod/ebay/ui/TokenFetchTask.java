/*
 * Second step of the eBay sign-in. Once the user has signed in through the browser under a session
 * ID, a background wait task exchanges that ID for the account's token. onSuccess then writes the
 * token and its expiry into the account and refills the edit form. The SDK call object is kept in
 * a field because onSuccess reads its hard expiration time, so onSuccess depends on call having
 * run first.
 */
package newmod.ebay.ui;

import com.ebay.sdk.call.FetchTokenCall;

import javafx.stage.Stage;

import common.ebay.api.ApiCalls;
import newmod.ebay2.EbayAccount;
import system.tools.TCal;
import system.tools.TMsg;
import system.ui.wait.WaitTask;

/**
 * Holt nach der Anmeldung im Browser das Token der Session und zeigt es im Formular.
 */
final class TokenFetchTask extends WaitTask
{
    private final AccountEditStage stage;
    private final EbayAccount account;
    private final Stage owner;
    private final String sessionId;
    /**
     * Assigned in call and read again in onSuccess; null until call has run.
     */
    private FetchTokenCall call;

    TokenFetchTask(AccountEditStage stage, EbayAccount account, Stage owner, String sessionId)
    {
        super();

        this.stage = stage;
        this.account = account;
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    protected final Object call()
    {
        this.updateMessage("Anmelde-Token wird abgerufen...");

        // The context carries no token yet, since the token is what this call obtains.
        this.call = new FetchTokenCall(this.account.getApiContextNoToken());
        this.call.setSessionID(this.sessionId);
        try
        {
            return this.call.fetchToken();
        }
        catch (Exception e)
        {
            // Failures are returned rather than thrown, so onSuccess receives them as the task
            // value and shows their text.
            return e;
        }
        finally
        {
            // Runs after a fetched token and after an exception alike.
            ApiCalls.afterCall(this.call);
        }
    }

    @Override
    public final void onSuccess()
    {
        Object result = this.getValue();
        // Only a String counts as the token; a returned exception, or any other value, goes into
        // the error dialog through String.valueOf.
        if (result instanceof String)
        {
            // Token und Ablauf werden mit OK im Formular gespeichert
            this.account.token = (String) result;
            // The expiry comes from the same call object that fetched the token.
            this.account.tokenExpires = TCal.toZonedDateTime(this.call.getHardExpirationTime());
            this.stage.fillFields(this.account);
        }
        else
            TMsg.error(this.owner, null, "Anmelde-Token konnte nicht abgerufen werden", String.valueOf(result));
    }
}
