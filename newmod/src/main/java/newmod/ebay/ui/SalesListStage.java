/*
 * Maximized window listing stored eBay orders from the ebay_orders table, with an account
 * selector, a menu for fetching an order or buyer details from eBay, and double-click editing of
 * an order. onInit loads all accounts first. When there are none, it records an error in the stage
 * status and builds no menu, filter or table. The fetch actions and the double-click handler all
 * start from the selected row's UUID and reload the EbayOrder from the database, each collecting
 * its problems in its own Status. OK just returns true.
 */
package newmod.ebay.ui;

import java.util.ArrayList;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import db.firebird.FirebirdDbConf;
import newmod.ebay2.EbayAccount;
import newmod.ebay2.EbayOrder;
import newmod.ebay.OrderSync;
import system.status.Status;
import system.tools.TList;
import system.tools.TMsg;
import system.tools.TString;
import system.ui.dialogs.BaseStage.StageSize;
import system.ui.dialogs.EditStage;
import system.ui.dialogs.MsgStatus;
import system.ui.layout.xgrid.XGrid;
import system.ui.xtable.XTable;
import system.ui.xtable.XTableColType;

public final class SalesListStage extends EditStage
{
    /**
     * Holds all loaded accounts, with the first one preselected in onInit; the order fetch uses
     * whichever account is selected here.
     */
    private final ComboBox<EbayAccount> accountComboBox = new ComboBox<>();
    /**
     * Created in onInit after the menu handlers are registered; the handlers read it only when a
     * user triggers them, by which time onInit has finished.
     */
    private XTable salesTable;

    @Override
    protected final boolean onOkClicked(Object editObject)
    {
        return true;
    }

    @Override
    protected final void onInitToolBar(Object editObject, ToolBar toolBar)
    {
    }

    @Override
    protected final StageSize getStageSize()
    {
        return StageSize.maximized;
    }

    @Override
    protected final String getWindowTitle()
    {
        return "Verkäufe bei ebay";
    }

    @Override
    protected final void onInit(Object editObject, BorderPane editPane)
    {

        // ----- Accounts-Liste vorbereiten ----
        ArrayList<EbayAccount> accounts = EbayAccount.loadAll(this.status);
        // Returning here also keeps select(0) below from running on an empty list.
        if (TList.isEmpty(accounts))
        {
            this.status.addError("Keine ebay-Accounts vorhanden");
            return;
        }
        this.accountComboBox.getItems().setAll(accounts);
        this.accountComboBox.getSelectionModel().select(0);

        // ----- Menu bauen -----
        final MenuItem fetchOrdersItem = new MenuItem("Verkauf abrufen");
        final MenuItem fetchBuyerItem = new MenuItem("Käuferdaten abrufen");
        final Menu fetchMenu = new Menu("Daten abrufen", null,
                                        fetchOrdersItem, fetchBuyerItem);
        final MenuBar menuBar = new MenuBar(fetchMenu);
        this.getToolBar().getItems().add(menuBar);
        fetchOrdersItem.setOnAction((ActionEvent ae) ->
        {
            // Extra-Status zur Anzeige durch MsgStatus
            final Status subStatus = new Status();

            // aktuell ausgewählte Zeile? Diese Order direkt anbieten.
            String orderId = null;
            UUID orderUUID = this.salesTable.getSelectedUuid();
            // Without a selected row, orderId stays null and the input dialog starts empty; with
            // one, the order's eBay order ID is offered as the default.
            if (orderUUID != null)
            {
                EbayOrder ebayOrder = EbayOrder.loadByUuid(orderUUID, subStatus);
                if (subStatus.hasErrors() || ebayOrder == null)
                {
                    MsgStatus.msg(SalesListStage.this, "ebay-Verkauf konnte nicht geladen werden", subStatus);
                    return;
                }

                orderId = ebayOrder.orderId;
            }

            // Order-ID abfragen, Vorbelegung mit der ausgewählten Order
            String editOrderId = TMsg.input(SalesListStage.this, "ebay-Schnittstelle",
                                            "ebay-Verkauf abrufen", "Order-ID", orderId);
            // An empty or missing ID fetches nothing and shows no message.
            if (!TString.isEmpty(editOrderId))
            {
                // ebay-Account holen
                EbayAccount ebayAccount = this.accountComboBox.getSelectionModel().getSelectedItem();
                // The fetch uses the account chosen in the combo box, not the account stored on
                // the selected order.
                OrderSync ebaySales = new OrderSync(ebayAccount);
                ebaySales.addOrderId(editOrderId);
                // The summary message is shown in every case, with whatever the fetch collected in
                // subStatus.
                ebaySales.fetchOrders(null, subStatus);
                MsgStatus.msg(SalesListStage.this, "Abruf durchgeführt", subStatus);
            }
        });
        fetchBuyerItem.setOnAction((ActionEvent event) ->
        {
            // Extra-Status zur Anzeige durch MsgStatus
            final Status subStatus = new Status();

            // Ausgewählte Order-Zeile holen
            UUID orderUUID = this.salesTable.getSelectedUuid();
            // Buyer details need a selected row; with none selected, the action does nothing.
            if (orderUUID != null)
            {
                EbayOrder ebayOrder = EbayOrder.loadByUuid(orderUUID, subStatus);
                if (subStatus.hasErrors() || ebayOrder == null)
                {
                    MsgStatus.msg(SalesListStage.this, "Kauf kann nicht geladen werden", subStatus);
                    return;
                }

                // Here the account comes from the order's own accountUuid, independent of the
                // combo box selection.
                EbayAccount ebayAccount = EbayAccount.loadByUuid(ebayOrder.accountUuid, subStatus);
                if (subStatus.hasErrors() || ebayAccount == null)
                {
                    MsgStatus.msg(SalesListStage.this, "ebay-Account kann nicht geladen werden", subStatus);
                    return;
                }

                // Käuferdetails abrufen und Status melden
                boolean ok = OrderSync.fetchBuyerDetails(ebayAccount, ebayOrder, subStatus);
                // Both the returned flag and the collected errors are checked, so either one alone
                // blocks the table refresh.
                if (!ok || subStatus.hasErrors())
                {
                    MsgStatus.msg(SalesListStage.this, "Käuferdaten konnten nicht abgerufen werden", subStatus);
                    return;
                }

                // Tabelle aktualisieren
                this.salesTable.update(subStatus);
            }
        });

        // ----- Darunter: Filter-Formular -----
        XGrid filterGrid = new XGrid(6);
        // Account
        filterGrid.addLabelAndNode("Account", null,
                                   this.accountComboBox, true);
        filterGrid.ln();
        // Zeilenfilter
        filterGrid.addTextField("ebay-Name", true);
        filterGrid.setDefaultConstraints();

        editPane.setTop(filterGrid.getGridPane());

        // ----- Im Z-Bereich: Tabelle mit ebay-Orders  -----

        salesTable = new XTable("EbayOrders", FirebirdDbConf.class);
        // uuid is set as the primary key column; all handlers above look orders up by the UUID
        // that getSelectedUuid returns.
        salesTable.addTableName("ebay_orders", null);
        salesTable.setPrimaryKeyColumn("uuid");
        // Both time columns use the UTC timestamp type, and the total column uses the currency
        // type.
        salesTable.addColumn("created_time", "Kaufzeit", XTableColType.timestampUTC);
        salesTable.addColumn("last_modified_time", "letzte\nÄnderung", XTableColType.timestampUTC);
        salesTable.addColumn("order_id", "Order-ID", XTableColType.stringAverage);
        salesTable.addColumn("user_id", "ebay-Name", XTableColType.stringAverage);
        salesTable.addColumn("order_status", "Kauf-Status", XTableColType.stringShort);
        salesTable.addColumn("checkout_status", "Bezahl-Status", XTableColType.stringShort);
        salesTable.addColumn("total", "Gesamtpreis", XTableColType.currency);
        editPane.setCenter(salesTable);

        // Query-Text und Datenzeilen darstellen
        salesTable.printQuery();
        // Errors from this first load go into the stage's own status rather than a per-action
        // status.
        salesTable.update(this.status);

        // Bei Doppelklick auf eine Zeile direkt das Detailfenster ebayOrder bearbeiten
        salesTable.getTableView().setOnMouseClicked((MouseEvent evt) ->
        {
            // Nur Doppelklick (1. Klick selektiert die Zeile)
            if (evt.getClickCount() != 2)
                return;

            // dbOrderUUID sollte hier für die Zeile in der Tabelle ermittelt werden
            UUID dbOrderUUID = SalesListStage.this.salesTable.getSelectedUuid();

            // Verkauf holen, um ihn zu editieren
            Status subStatus = new Status();
            // The selected UUID is loaded fresh; an error or a null order stops the detail stage
            // from opening.
            EbayOrder ebayOrder = EbayOrder.loadByUuid(dbOrderUUID, subStatus);
            if (subStatus.hasErrors() || ebayOrder == null)
            {
                // Unlike the menu actions, this message is shown without an owner window.
                MsgStatus.msg(null, "Verkauf konnte nicht geladen werden", subStatus);
                return;
            }

            // Editier-Formular öffnen
            SaleDetailStage editStage = new SaleDetailStage();
            // The detail stage gets this list stage as its owner before it is opened.
            editStage.setOwner(this);
            editStage.open(ebayOrder);
        });

    }
}
