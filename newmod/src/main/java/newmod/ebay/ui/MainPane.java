/*
 * Top-level eBay screen, with a menu bar listing the stored accounts plus an entry to add one, and
 * a center area with one large button that opens the sales list. buildMenu reloads all accounts
 * and replaces the whole menu bar. editAccount calls it again after the account dialog returns
 * true, so new or renamed accounts appear in the menu.
 */
package newmod.ebay.ui;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import newmod.ebay2.EbayAccount;
import system.status.Status;
import system.tools.TColor;
import system.tools.TIcons;
import system.tools.TSize;
import system.tools.TStyle;
import system.ui.XButton;
import system.ui.XLabel;

/**
 * Haupt-Panel der ebay-Oberfläche mit den Buttons für die sub-forms.
 */
public final class MainPane extends BorderPane
{
    private final XButton salesButton;

    public MainPane()
    {
        super();

        this.buildMenu();

        // ----- Zentralbereich -----

        // Button für Verkäufe-Form bauen
        TStyle iconStyle = TStyle.getDefaultIconStyle();
        // The icon style is enlarged before the sales button is created, so that button is built
        // with the extra-large icon size.
        iconStyle.setIconSize(TSize.iconExtraLarge);
        this.salesButton = new XButton(TIcons.listBorder, "Verkäufe", iconStyle, null);


        FlowPane centerPane = new FlowPane();
        centerPane.setPadding(new Insets(TSize.scalePx(40.0)));
        centerPane.setVgap(TSize.scalePx(20.0));
        centerPane.setHgap(TSize.scalePx(20.0));
        centerPane.setPrefWrapLength(TSize.scalePx(20.0));
        centerPane.getChildren().addAll(this.salesButton);
        this.setCenter(centerPane);

        // Button-Listener registrieren
        this.salesButton.setOnAction(event ->
        {
            SalesListStage ls = new SalesListStage();
            ls.open(null);
        });

    }

    /**
     * Öffnet den EditStage für einen Ebay-Account zur Bearbeitung.
     * Wenn account=null, wird ein neuer erstellt.
     *
     * @param account Datenobjekt für das Formular
     */
    private void editAccount(EbayAccount account)
    {
        // A fresh EbayAccount stands for a new account; it is saved through the dialog's OK
        // handling.
        if (account == null)
            account = new EbayAccount();

        AccountEditStage editStage = new AccountEditStage();
        boolean ok = editStage.open(account);
        // When open returns false the menu stays unchanged; only a true result triggers the
        // rebuild.
        if (!ok)
            return;

        this.buildMenu();
    }


    /**
     * Menü "ebay-Accounts" zusammensetzen.
     */
    private void buildMenu()
    {
        final Status status = new Status();
        final MenuItem addAccountItem = new MenuItem("ebay-Account hinzufügen...",
                                                     new XLabel(TIcons.plus, TColor.positive));
        XLabel gearIcon = new XLabel(TIcons.zahnrad);
        final Menu accountsMenu = new Menu("ebay-Accounts", gearIcon,
                                           addAccountItem);
        addAccountItem.setOnAction(event -> this.editAccount(null));

        // Every rebuild loads all accounts again and adds one menu item per account after the add
        // entry.
        ArrayList<EbayAccount> accounts = EbayAccount.loadAll(status);
        for (EbayAccount account : accounts)
        {
            XLabel gearsIcon = new XLabel(TIcons.zahnraeder);
            MenuItem accountItem = new MenuItem(account.toString(), gearsIcon);
            accountsMenu.getItems().add(accountItem);
            accountItem.setOnAction(event ->
            {
                // The account is reloaded by UUID when the item is clicked, so the dialog edits
                // the stored data rather than the object captured when the menu was built. If the
                // reload yields null, nothing opens.
                EbayAccount acc = EbayAccount.loadByUuid(account.uuid, status);
                if (acc == null)
                    return;

                this.editAccount(acc);
            });
        }

        // The new MenuBar replaces the previous top node, which is how repeated calls refresh the
        // menu.
        MenuBar menuBar = new MenuBar(accountsMenu);
        this.setTop(menuBar);
    }
}
