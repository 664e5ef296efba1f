/*
 * Dialog for creating or editing one eBay account. onInit builds the form, wires the token and
 * test buttons, and then fills the fields from the account through fillFields. readFields writes
 * the fields back into that same account object. It runs on OK, where the account is checked and
 * saved, and before each button action, so the background tasks see unsaved edits. openSignInPage
 * builds the eBay sign-in address for a session ID, asks for two confirmations and only then
 * starts TokenFetchTask.
 */
package newmod.ebay.ui;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

import newmod.ebay2.EbayAccount;
import newmod.ebay2.EbayDataSource;
import system.status.Status;
import system.tools.TCal;
import system.tools.TIcons;
import system.tools.TMsg;
import system.tools.TString;
import system.tools.TStringBuilder;
import system.tools.TUrl;
import system.ui.XButton;
import system.ui.dialogs.BaseStage.StageSize;
import system.ui.dialogs.EditStage;
import system.ui.dialogs.MsgStatus;
import system.ui.layout.xgrid.XGrid;

public final class AccountEditStage extends EditStage
{
    /**
     * All field references stay null until onInit creates the form, so fillFields and readFields
     * may only run after onInit.
     */
    private TextField nameField;
    private TextField loginField;
    /**
     * Read-only text showing the token expiry and validation errors; readFields never reads it
     * back, so the token is not edited here.
     */
    private Label tokenLabel;
    private TextField locationField;
    private TextField paypalField;

    @Override
    protected final StageSize getStageSize()
    {
        return null;
    }

    @Override
    protected final String getWindowTitle()
    {
        return "ebay-Account bearbeiten";
    }

    @Override
    protected final void onInitToolBar(Object editObject, ToolBar toolBar)
    {
    }

    /**
     * Daten anzeigen
     */
    final void fillFields(EbayAccount account)
    {
        this.nameField.setText(account.name);
        this.loginField.setText(account.userId);
        this.locationField.setText(account.place);

        // Anzeige des Tokens
        TStringBuilder sb = new TStringBuilder();
        // The label text has up to two parts: an expiry line when tokenExpires is set, then any
        // error text from validateToken. With neither, the label becomes empty.
        if (account.tokenExpires != null)
            sb.addLn("gültig bis ", TCal.toStringSec(account.tokenExpires));

        // A fresh Status keeps this display to the errors of this one check; hasErrors decides
        // what is shown, and the boolean returned by validateToken is not used here.
        Status status = new Status();
        account.validateToken(status);
        if (status.hasErrors())
            sb.add(status.getErrorString());

        this.tokenLabel.setText(sb.toString());

        this.paypalField.setText(account.paypalEmail);

    }

    /**
     * Daten aus FX-Feldern in das Objekt einlesen
     */
    private void readFields(EbayAccount account)
    {
        // Only the name, user ID, place and PayPal e-mail are copied; token data and the sandbox
        // flag stay as they were loaded.
        account.name = this.nameField.getText();
        account.userId = this.loginField.getText();
        account.place = this.locationField.getText();

        account.paypalEmail = this.paypalField.getText();
    }

    @Override
    protected final boolean onOkClicked(Object editObject)
    {
        // readFields writes into editObject itself, so the account keeps the form values even when
        // the name check or the save below fails.
        EbayAccount account = (EbayAccount) editObject;
        this.readFields(account);
        // An empty name is rejected before any database access, and false is returned to signal
        // that OK did not succeed.
        if (TString.isEmpty(account.name))
        {
            TMsg.error(this, null, "Account-Bezeichnung fehlt", null);
            return false;
        }

        Status status = new Status();
        // On a failed save, the errors collected in status are shown under a summary message and
        // false is returned.
        boolean ok = account.save(EbayDataSource.DB_CONF, status);
        if (!ok)
        {
            MsgStatus.msg(this, "Account-Daten konnten nicht gespeichert werden", status);
            return false;
        }

        return true;
    }

    @Override
    protected final void onInit(Object editObject, BorderPane editPane)
    {
        EbayAccount ebayAccount = (EbayAccount) editObject;

        // ----- Z-Bereich mit dem Formular -----
        XGrid grid = new XGrid(2);

        // Account-Daten
        this.nameField = grid.addTextField("Account-Bezeichnung\n(frei wählbar)", true);
        grid.ln();
        this.loginField = grid.addTextField("Login-Name bei ebay", true);
        grid.ln();
        this.locationField = grid.addTextField("Ort", true);
        grid.ln();
        this.paypalField = grid.addTextField("E-Mail-Adresse für Paypal", true);
        grid.ln();

        // Token
        grid.addLabel("Anmelde-Token", null);
        this.tokenLabel = grid.addLabel("-", null);
        grid.ln();
        // Button zum Anmelden
        XButton loginButton = new XButton(TIcons.laptop, "Anmelde-Token erstellen");
        grid.addLabelAndNode("Anmeldung", null, loginButton, true);
        // The form is read first so the token request works with the current, possibly unsaved,
        // login name and other values.
        loginButton.setOnAction(event ->
        {
            this.readFields(ebayAccount);   // Geänderte Formulardaten übernehmen
            new TokenRequestTask(AccountEditStage.this, ebayAccount).start();
        });
        grid.ln();

        // Button zum Testen der Verbindung und des Logins
        XButton testButton = new XButton(TIcons.laptop, "Anmeldung testen");
        testButton.setOnAction(event ->
        {
            this.readFields(ebayAccount);      // Geänderte Formulardaten übernehmen

            // Plausibilitäts-Check
            Status status = new Status();
            // A local token check runs first in the event handler, so an invalid token is reported
            // at once and no connection test is started.
            boolean ok = ebayAccount.validateToken(status);
            if (!ok)
            {
                MsgStatus.msg(this, "ebay-Anmeldung ungültig", status);
                return;
            }

            // This stage is passed twice: once as the edit stage and once as the Stage that owns
            // the result dialogs.
            new ConnectionTestTask(AccountEditStage.this, this, ebayAccount).start();
        });
        grid.addLabelAndNode("Testen", null, testButton, true);

        grid.setDefaultConstraints();

        editPane.setCenter(grid.getGridPane());

        // Daten anzeigen
        this.fillFields(ebayAccount);
    }

    /**
     * Öffnet die ebay-Anmeldeseite im Browser und startet nach Bestätigung
     * durch den Benutzer den Abruf des Tokens.
     */
    final void openSignInPage(EbayAccount account, String sessionId)
    {
        // Sandbox accounts use the sandbox sign-in host and all others use the production host.
        // The query carries the SignIn flag, the account's RuName and the session ID.
        TUrl url = new TUrl(account.sandbox ? "https://signin.sandbox.ebay.com/ws/eBayISAPI.dll"
                                            : "https://signin.ebay.com/ws/eBayISAPI.dll");
        url.addParameter("SignIn");
        url.addParameter("RuName", account.getRuName());
        url.addParameter("SessID", sessionId);
        String urlString = url.getUrlStringGET();

        String title = "Anmelde-Token für ebay erstellen";
        boolean confirmed;
        // The first dialog can cancel before the browser opens. The second waits until the user
        // reports a finished browser login. Cancelling either leaves confirmed false.
        if (!TMsg.confirm(null, title,
                          "Im folgenden Schritt wird die ebay-Login-Seite in Ihrem Browser geöffnet.\nBitte loggen Sie sich ein und bestätigen Sie danach,\ndass Faktura Manager auf Ihren ebay-Account zugreifen darf.",
                          null, "Weiter", "Abbrechen"))
        {
            confirmed = false;
        }
        else
        {
            TUrl.openInBrowser(urlString);
            confirmed = TMsg.confirm(null, title,
                                     "Führen Sie den Login im Browser durch und bestätigen Sie, dass Faktura Manager auf\nIhren ebay-Account zugreifen darf",
                                     null, "Anmeldung im Browser war erfolgreich", "Abbrechen");
        }

        // TokenFetchTask receives the same session ID that was put into the sign-in address.
        if (confirmed)
            new TokenFetchTask(this, account, this, sessionId).start();
    }
}
