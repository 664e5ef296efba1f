/*
 * First step of the eBay sign-in. A background wait task asks eBay for a session ID, using the
 * application keys and the RuName from the settings. onSuccess then hands that ID to the edit
 * stage, which opens the sign-in page. A failure arrives as the returned exception and is shown as
 * an error over the stage.
 */
package newmod.ebay.ui;

import com.ebay.sdk.call.GetSessionIDCall;

import common.ebay.api.ApiCalls;
import newmod.ebay2.EbayAccount;
import system.tools.TMsg;
import system.ui.wait.WaitTask;

/**
 * Holt bei ebay eine Session-ID für die Anmeldung und öffnet damit die Anmeldeseite.
 */
final class TokenRequestTask extends WaitTask
{
    private final AccountEditStage stage;
    private final EbayAccount account;

    TokenRequestTask(AccountEditStage stage, EbayAccount account)
    {
        super();

        this.stage = stage;
        this.account = account;
    }

    @Override
    protected final Object call()
    {
        this.updateMessage("Anmeldung bei ebay wird vorbereitet...");

        GetSessionIDCall call = new GetSessionIDCall(this.account.getApiContextNoToken());
        // The RuName is read from the settings on every call, not stored in the account.
        call.setRuName(this.account.getRuName());
        try
        {
            return call.getSessionID();
        }
        catch (Exception e)
        {
            // The exception becomes the task value so onSuccess can report it instead of the task
            // failing.
            return e;
        }
        finally
        {
            ApiCalls.afterCall(call);
        }
    }

    @Override
    public final void onSuccess()
    {
        Object result = this.getValue();
        if (result instanceof String)
            this.stage.openSignInPage(this.account, (String) result);
        else
            TMsg.error(this.stage, null, "Anmeldung bei ebay nicht möglich", String.valueOf(result));
    }
}
