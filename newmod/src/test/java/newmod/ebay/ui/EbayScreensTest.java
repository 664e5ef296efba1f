/*
 * Drives the program's ebay screens from its real start, as one ordered run of tests that share
 * the main window in the static field main. The tables are emptied once, before the first test.
 * The program starts first, then come the sales list without accounts and adding and editing an
 * account. Last come the sales list and an order's detail window, on orders saved directly through
 * EbayOrder and EbayTransaction. Later tests rely on what earlier ones left behind, the open main
 * window and the account 'Shop Süd', so they cannot run alone or in another order.
 */
package newmod.ebay.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.UUID;

import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Control.Main;
import newmod.ebay2.EbayDataSource;
import newmod.ebay2.EbayOrder;
import newmod.ebay2.EbayTransaction;
import system.status.Status;
import system.test.Fx;
import testutil.Db;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EbayScreensTest {

    /**
     * Set by programStart and used by every later test.
     */
    static Window main;

    @BeforeAll
    static void start() {
        Db.sql("DELETE FROM ebay_transactions");
        Db.sql("DELETE FROM ebay_orders");
        Db.sql("DELETE FROM ebay_accounts");
        Fx.run(() -> null);
    }

    @Test
    @Order(0)
    void programStart() {
        // Starts the whole program as from the command line, then waits for 'Verkäufe'.
        Main.main(new String[0]);
        main = Fx.waitFor("Verkäufe");
        assertEquals("ebay-Accounts", Fx.run(() -> ((MenuBar) main.getScene().getRoot().lookup(".menu-bar")).getMenus().get(0).getText()));
        assertNotNull(Fx.run(() -> Fx.find(main.getScene().getRoot(), "Verkäufe")));
    }

    /**
     * Matches the exact text among the items of the first menu and gives null when none matches,
     * so an account's item can be checked by its name.
     */
    static MenuItem menuItem(String text) {
        return Fx.run(() -> ((MenuBar) main.getScene().getRoot().lookup(".menu-bar")).getMenus().get(0).getItems()
                .stream().filter(i -> i.getText().equals(text)).findFirst().orElse(null));
    }

    /**
     * index counts the text fields in the order lookupAll returns them; in the account form 0 is
     * the name and 1 the user id, as the database checks below show.
     */
    static void setField(Window stage, int index, String text) {
        Fx.run(() -> { ((TextField) stage.getScene().getRoot().lookupAll(".text-field").toArray()[index]).setText(text); return null; });
    }

    @Test
    @Order(1)
    void salesListWithoutAccounts() {
        Fx.start(() -> { Fx.find(main.getScene().getRoot(), "Verkäufe").fire(); return null; });
        // With no account saved yet, the sales list only answers with a message.
        Fx.click("Keine ebay-Accounts vorhanden", "OK");
    }

    @Test
    @Order(2)
    void addAndEditAccount() {
        assertNotNull(menuItem("ebay-Account hinzufügen..."));
        Fx.start(() -> { menuItem("ebay-Account hinzufügen...").fire(); return null; });
        Window form = Fx.waitFor("ebay-Account bearbeiten");
        // OK with an empty name shows the missing-name message and keeps the form open.
        Fx.start(() -> { Fx.find(form.getScene().getRoot(), "OK").fire(); return null; });
        Fx.click("Account-Bezeichnung fehlt", "OK");
        assertTrue(form.isShowing());
        setField(form, 0, "Shop Nord");
        Fx.click("ebay-Account bearbeiten", "OK");
        Fx.sleep(300);
        assertEquals("Shop Nord", Db.value("SELECT name AS v FROM ebay_accounts"));

        // A saved account appears in the first menu under its name and opens the form again.
        Fx.start(() -> { menuItem("Shop Nord").fire(); return null; });
        Window edit = Fx.waitFor("ebay-Account bearbeiten");
        setField(edit, 1, "nord_de");
        setField(edit, 0, "Shop Süd");
        Fx.click("ebay-Account bearbeiten", "OK");
        Fx.sleep(300);
        assertNotNull(menuItem("Shop Süd"));
        // The new name and the user id are saved together.
        assertEquals("nord_de", Db.value("SELECT user_id AS v FROM ebay_accounts WHERE name = 'Shop Süd'"));

        Fx.start(() -> { menuItem("Shop Süd").fire(); return null; });
        Window cancel = Fx.waitFor("ebay-Account bearbeiten");
        // The form opens with the stored user id filled in.
        assertTrue(Fx.run(() -> Fx.texts(cancel.getScene().getRoot())).contains("nord_de"));
        setField(cancel, 0, "Shop West");
        // Abbrechen discards the typed name, so the database keeps 'Shop Süd'.
        Fx.click("ebay-Account bearbeiten", "Abbrechen");
        Fx.sleep(300);
        assertEquals("Shop Süd", Db.value("SELECT name AS v FROM ebay_accounts"));
    }

    /**
     * Saves an order with a fixed buyer, time and total of 12.50, then one transaction per item
     * with quantity 1 and id orderId + item, e.g. '11-111Lampe'; the transactions link to the
     * order through its uuid, read after the save. A failed save fails the test with the Status
     * text.
     */
    static EbayOrder order(String orderId, String... items) {
        EbayOrder o = new EbayOrder();
        o.orderId = orderId;
        o.userId = "kaeufer_" + orderId;
        o.createdTime = ZonedDateTime.parse("2024-05-01T10:15:00Z");
        o.total = new BigDecimal("12.50");
        Status st = new Status();
        assertTrue(o.save(EbayDataSource.DB_CONF, st), st.getErrorString());
        for (String item : items) {
            EbayTransaction t = new EbayTransaction();
            t.orderUuid = o.uuid;
            t.transactionId = orderId + item;
            t.title = item;
            t.quantity = 1;
            assertTrue(t.save(EbayDataSource.DB_CONF, st), st.getErrorString());
        }
        return o;
    }

    @Test
    @Order(3)
    void salesListAndDetail() {
        // Three items over two orders; the list must show both orders.
        order("11-111", "Lampe", "Tisch");
        order("22-222", "Stuhl");
        Fx.start(() -> { Fx.find(main.getScene().getRoot(), "Verkäufe").fire(); return null; });
        Window list = Fx.waitFor("Verkäufe bei ebay");
        ComboBox box = (ComboBox) list.getScene().getRoot().lookup(".combo-box");
        // The one account left by addAndEditAccount is preselected.
        assertEquals("Shop Süd", box.getValue().toString());
        TableView table = (TableView) list.getScene().getRoot().lookup(".table-view");
        assertEquals(2, table.getItems().size());
        // An order saved while the list is open shows up after Aktualisieren.
        order("33-333");
        Fx.run(() -> { Fx.find(list.getScene().getRoot(), "Aktualisieren").fire(); return null; });
        assertEquals(3, table.getItems().size());

        Fx.start(() -> {
            table.getSelectionModel().clearSelection();
            // Selects the row whose text contains 11-111, then hands the table's click handler a
            // double click (click count 2) of the primary button.
            table.getItems().stream().filter(r -> r.toString().contains("11-111")).forEach(r -> table.getSelectionModel().select(r));
            table.getOnMouseClicked().handle(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        Window detail = Fx.waitFor("ebay-Verkauf");
        String texts = Fx.run(() -> Fx.texts(detail.getScene().getRoot()));
        assertTrue(texts.contains("11-111\n"));
        assertTrue(texts.contains("kaeufer_11-111\n"));
        // The total 12.50 appears with a German decimal comma.
        assertTrue(texts.contains("12,50\n"));
        TableView trans = (TableView) detail.getScene().getRoot().lookup(".table-view");
        // One transaction row per item of order 11-111.
        assertEquals(2, trans.getItems().size());
        // The detail window's first text field is read-only.
        assertFalse(Fx.run(() -> ((TextField) detail.getScene().getRoot().lookup(".text-field")).isEditable()));
        Fx.click("ebay-Verkauf", "OK");
        Fx.click("Verkäufe bei ebay", "OK");
    }
}
