/*
 * Builds a read-only window for one stored ebay order. onInit takes the EbayOrder given to open
 * and fills three two-column grids: general data with fetch timestamps, buyer, and shipping. It
 * stacks the grids in a vertical flow pane and makes every field read-only. Below them it shows
 * the order's rows from ebay_transactions in a table. The other overrides supply a fixed title, no
 * stage size, an empty tool bar and an OK that always succeeds. SalesListStage opens this stage on
 * a double click in its order list.
 */
package newmod.ebay.ui;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import newmod.ebay2.EbayDataSource;
import newmod.ebay2.EbayOrder;
import system.tools.TC;
import system.tools.TCal;
import system.tools.TFx;
import system.ui.dialogs.BaseStage.StageSize;
import system.ui.dialogs.EditStage;
import system.ui.layout.xgrid.XGrid;
import system.ui.xtable.XTable;
import system.ui.xtable.XTableColType;

/**
 * A view of one EbayOrder plus its transaction rows. Nothing here is written back.
 */
public final class SaleDetailStage extends EditStage
{
    @Override
    protected final StageSize getStageSize()
    {
        // No StageSize is requested here, unlike SalesListStage, which asks for maximized.
        return null;
    }

    @Override
    protected final String getWindowTitle()
    {
        return "ebay-Verkauf";
    }

    @Override
    protected final void onInitToolBar(Object editObject, ToolBar toolBar)
    {
    }

    @Override
    protected final boolean onOkClicked(Object editObject)
    {
        // There is nothing to save, so OK always succeeds.
        return true;
    }

    @Override
    protected final void onInit(Object editObject, BorderPane editPane)
    {
        // The cast requires open to be given an EbayOrder.
        EbayOrder ebayOrder = (EbayOrder) editObject;

        // ----- Allgemeine Daten ------
        XGrid genGrid = new XGrid(2);

        // Order-Daten von ebay
        genGrid.separatorLn("Allgemeine Daten");
        genGrid.ln();
        // The editable flag given per field does not last, because setEditable(false) is applied
        // to the whole pane further down.
        genGrid.addTextField("Order-ID", false).setText(ebayOrder.orderId);
        genGrid.ln();
        genGrid.addTextField("Kauf-Zeitpunkt", false).setText(TCal.toString(ebayOrder.createdTime));
        genGrid.ln();
        genGrid.addTextField("letzte Änderung", false).setText(TCal.toString(ebayOrder.lastModifiedTime));
        genGrid.ln();
        // Money values are formatted with two decimal places through TC.toString, as is the
        // shipping cost further down.
        genGrid.addTextField("Gesamtpreis", true).setText(TC.toString(ebayOrder.total, 2));
        genGrid.ln();
        genGrid.addTextField("Kaufstatus", true).setText(ebayOrder.orderStatus);
        genGrid.ln();
        genGrid.addTextField("Zahlungsstatus", true).setText(ebayOrder.checkoutStatus);
        genGrid.ln();

        // Metadaten
        genGrid.separatorLn("Abgerufen");
        genGrid.ln();
        // These timestamps describe the locally stored copy, not the order at ebay.
        genGrid.addTextField("erstmalig abgerufen", false).setText(TCal.toString(ebayOrder.localCreated));
        genGrid.ln();
        // The three stored timestamps are shown in the same way as the order times through
        // TCal.toString, so a field shows whatever that method returns for a value that was never
        // set.
        genGrid.addTextField("zuletzt abgerufen", false).setText(TCal.toString(ebayOrder.localOrderUpdated));
        genGrid.ln();
        genGrid.addTextField("Käuferdetails abgerufen", false).setText(TCal.toString(ebayOrder.localBuyerUpdated));
        genGrid.ln();
        genGrid.setDefaultConstraints();

        // ----- Buyer-Daten -----

        XGrid buyerGrid = new XGrid(2);
        buyerGrid.separatorLn("Käufer");
        // The buyer fields show only what the stored order holds. Nothing is fetched from ebay
        // while the stage opens.
        buyerGrid.addTextField("ebay-Name", true).setText(ebayOrder.userId);
        buyerGrid.ln();
        buyerGrid.addTextField("E-Mail", true).setText(ebayOrder.email);
        buyerGrid.ln();
        buyerGrid.addTextField("E-Mail (statisch)", true).setText(ebayOrder.staticAlias);
        buyerGrid.ln();
        buyerGrid.addTextField("Nachname", true).setText(ebayOrder.buyerLastName);
        buyerGrid.ln();
        buyerGrid.addTextField("Vorname", true).setText(ebayOrder.buyerFirstName);
        buyerGrid.ln();
        buyerGrid.addTextField("Straße", true).setText(ebayOrder.buyerStreet);
        buyerGrid.ln();
        buyerGrid.addTextField("PLZ", true).setText(ebayOrder.buyerPostalCode);
        buyerGrid.ln();
        buyerGrid.addTextField("Ort", true).setText(ebayOrder.buyerCityName);
        buyerGrid.ln();
        buyerGrid.addTextField("Land", true).setText(ebayOrder.buyerCountry);
        buyerGrid.ln();
        buyerGrid.setDefaultConstraints();

        // ----- Shipping-Daten und Versand-Kosten -----
        XGrid shipGrid = new XGrid(2);
        shipGrid.separatorLn("Versand");
        // The shipping address has its own fields, separate from the buyer address, so both are
        // shown even where they hold the same data.
        shipGrid.addTextField("Name", true).setText(ebayOrder.shippingName);
        shipGrid.ln();
        shipGrid.addTextField("Straße 1", true).setText(ebayOrder.shippingStreet1);
        shipGrid.ln();
        shipGrid.addTextField("Straße 2", true).setText(ebayOrder.shippingStreet2);
        shipGrid.ln();
        shipGrid.addTextField("PLZ", true).setText(ebayOrder.shippingPostalCode);
        shipGrid.ln();
        shipGrid.addTextField("Ort", true).setText(ebayOrder.shippingCityName);
        shipGrid.ln();
        shipGrid.addTextField("Land", true).setText(ebayOrder.shippingCountry);
        shipGrid.ln();
        shipGrid.addTextField("Versandart", true).setText(ebayOrder.shippingService);
        shipGrid.ln();
        shipGrid.addTextField("Versandkosten", true).setText(TC.toString(ebayOrder.shippingCost, 2));
        shipGrid.ln();
        shipGrid.setDefaultConstraints();

        // Drei GridPanes untereinander
        FlowPane gridListPane = new FlowPane(genGrid.getGridPane(), new Separator(Orientation.HORIZONTAL),
                                             buyerGrid.getGridPane(), new Separator(Orientation.HORIZONTAL),
                                             shipGrid.getGridPane());
        // The vertical flow stacks the three grids and separators top to bottom. When the height
        // runs out, it wraps them into a further column.
        gridListPane.setOrientation(Orientation.VERTICAL);
        // The grids fill the centre and the transaction table takes the bottom region, so the
        // table keeps its own area below the stacked grids.
        editPane.setCenter(gridListPane);

        // Alle Felder schreibgeschützt
        TFx.setEditable(false, gridListPane);

        // ----- ebay-Transaktionen in XTable zeigen -----

        XTable ebayTransXTable = new XTable("ebay transactions", EbayDataSource.DB_CONF);
        // Rows of the transaction table are keyed by the uuid column of ebay_transactions.
        ebayTransXTable.setPrimaryKeyColumn("uuid");
        ebayTransXTable.addTableName("ebay_transactions", null);
        // The filter is built by joining strings with the order's uuid. For an order with uuid
        // value U, the condition reads order_uuid = 'U', so only that order's transaction rows are
        // listed.
        ebayTransXTable.setBedingung("order_uuid = '" + ebayOrder.uuid + "'");
        // These five columns show each transaction row's quantity, price, title, SKU and item id,
        // in that order.
        ebayTransXTable.addColumn("quantity", "Menge", XTableColType.intNumber);
        ebayTransXTable.addColumn("price", "Preis", XTableColType.currency);
        ebayTransXTable.addColumn("title", "Bezeichnung", XTableColType.stringLong);
        ebayTransXTable.addColumn("sku", "SKU", XTableColType.stringShort);
        ebayTransXTable.addColumn("item_id", "Item-ID", XTableColType.stringShort);

        // Tabelle am Boden zeigen
        editPane.setBottom(ebayTransXTable);

        // Datenzeilen darstellen
        ebayTransXTable.update(this.status);
    }
}
