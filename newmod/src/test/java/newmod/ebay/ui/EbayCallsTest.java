/*
 * Runs the account sign-in, the connection test and order fetching against a local Python server
 * started from ../stubs with an XML data file, and checks the results in dialogs and in the ebay
 * tables. Each test starts with empty ebay_transactions, ebay_orders and ebay_accounts tables and
 * a newly started server process, which stop() ends after the test. Tests that need other data
 * stop the server and restart it on a changed copy of the data file written under target/.
 * account() saves the account the tests work with, and can first get a token through
 * TokenRequestTask and TokenFetchTask.
 */
package newmod.ebay.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.ixdezo.IxdeZoGlobal;
import newmod.ebay.OrderSync;
import newmod.ebay2.EbayAccount;
import newmod.ebay2.EbayDataSource;
import system.global.Global;
import system.status.Status;
import system.test.Fx;
import testutil.Db;

/**
 * The eBay calls against the stand-in of stubs/ (started here on the port of the settings).
 */
class EbayCallsTest {

    /**
     * Resolved against the working directory, like the target/ paths below.
     */
    static final Path DATA = Path.of("../stubs/ebay-data.xml");
    Process standin;

    void startStandin(Path data) throws Exception {
        // Port and data file go to the script on its command line; python3 must be found on the
        // PATH.
        standin = new ProcessBuilder("python3", "../stubs/ebay_standin.py", "--port", "8081", "--data", data.toString()).start();
        // Blocks until the server's first output line, so no call goes out before it reports
        // 'listening'; a process that ends without output gives a null line and the test fails
        // with an exception.
        assertTrue(new BufferedReader(new InputStreamReader(standin.getInputStream())).readLine().contains("listening"));
    }

    @BeforeEach
    void start() throws Exception {
        // Created only when none exists, so later tests in the same JVM reuse the object found
        // through Global.get().
        if (Global.get() == null) {
            new IxdeZoGlobal();
        }
        // Transactions are removed before the orders they belong to, and orders before accounts.
        Db.sql("DELETE FROM ebay_transactions");
        Db.sql("DELETE FROM ebay_orders");
        Db.sql("DELETE FROM ebay_accounts");
        // Every test gets a new server process on the unchanged data.
        startStandin(DATA);
    }

    @AfterEach
    void stop() throws Exception {
        standin.destroy();
        // Waits for the process to end, so the next start does not overlap a still running server.
        standin.waitFor();
    }

    /**
     * Builds and saves the sandbox account 'Shop'; with withToken, the session text from
     * TokenRequestTask is passed to TokenFetchTask and the fetched result, as text, becomes
     * acc.token. A failed save fails the test.
     */
    static EbayAccount account(boolean withToken) throws Exception {
        EbayAccount acc = new EbayAccount();
        acc.name = "Shop";
        acc.sandbox = true;
        Status st = new Status();
        if (withToken) {
            String session = new TokenRequestTask(null, acc).call().toString();
            TokenFetchTask fetch = new TokenFetchTask(null, acc, null, session);
            acc.token = fetch.call().toString();
        }
        assertTrue(acc.save(EbayDataSource.DB_CONF, st));
        return acc;
    }

    /**
     * Fires whatever Fx.find returns for the given text under the window's root.
     */
    static void fire(Window w, String button) {
        Fx.start(() -> { Fx.find(w.getScene().getRoot(), button).fire(); return null; });
    }

    @Test
    void signInTokenAndConnectionTest() throws Exception {
        // The account has no token yet, so the first sign-in check must report that none exists.
        EbayAccount acc = account(false);
        // The asserts on acc.token below read this same object after the form's steps have run.
        Fx.start(() -> new AccountEditStage().open(acc));
        Window form = Fx.waitFor("ebay-Account bearbeiten");
        fire(form, "Anmeldung testen");
        assertTrue(Fx.click("ebay-Anmeldung ungültig", "OK").contains("Es ist noch kein Anmelde-Token vorhanden."));

        Path urlFile = Path.of("target/browser-urls.txt");
        // Counts the URLs already recorded, so the cancel at the first step can be checked to open
        // no browser page.
        long opened = Files.exists(urlFile) ? Files.readAllLines(urlFile).size() : 0;
        fire(form, "Anmelde-Token erstellen");
        Fx.click("Im folgenden Schritt", "Abbrechen");
        Fx.sleep(500);
        // Cancelling at either step leaves acc.token null.
        assertNull(acc.token);
        assertEquals(opened, Files.exists(urlFile) ? Files.readAllLines(urlFile).size() : 0);
        fire(form, "Anmelde-Token erstellen");
        Fx.click("Im folgenden Schritt", "Weiter");
        Fx.click("Führen Sie den Login", "Abbrechen");
        Fx.sleep(500);
        assertNull(acc.token);

        fire(form, "Anmelde-Token erstellen");
        Fx.click("Im folgenden Schritt", "Weiter");
        // The full run: confirming the browser sign-in leads to a token, after which 'gültig bis '
        // must show up.
        Fx.click("Führen Sie den Login", "Anmeldung im Browser war erfolgreich");
        Fx.waitFor("gültig bis ");
        List<String> urls = Files.readAllLines(urlFile);
        // The last opened URL must be the sandbox sign-in page with a RuName and a non-empty
        // SessID.
        assertTrue(urls.get(urls.size() - 1).matches("https://signin\\.sandbox\\.ebay\\.com/ws/eBayISAPI\\.dll\\?SignIn&RuName=Newmod-Standin-RuName&SessID=.+"));

        fire(form, "Anmeldung testen");
        // Today's date in TCal's dd.MM.yyyy form, which the successful test must show under
        // 'aktuelle ebay-Zeit:'.
        String today = system.tools.TCal.toString(java.sql.Date.valueOf(java.time.LocalDate.now()));
        assertTrue(Fx.click("Verbindungstest war erfolgreich", "OK").contains("aktuelle ebay-Zeit:\n" + today));
        // Ending the server makes the next connection test fail with the GeteBayOfficialTime
        // error; @AfterEach calls stop() again on the ended process.
        stop();
        fire(form, "Anmeldung testen");
        assertTrue(Fx.click("Verbindungstest fehlgeschlagen", "OK").contains("Fehler bei GeteBayOfficialTime"));
        // OK saves the account: the stored token must equal acc.token, and an expiry must be
        // stored with it.
        Fx.click("ebay-Account bearbeiten", "OK");
        Fx.sleep(300);
        assertEquals(acc.token, Db.value("SELECT token AS v FROM ebay_accounts"));
        assertNotNull(Db.value("SELECT token_expires AS v FROM ebay_accounts"));

        // The server is already stopped here; with an expiry one day in the past, the check must
        // still answer with the 'abgelaufen' message.
        acc.tokenExpires = ZonedDateTime.now().minusDays(1);
        Fx.start(() -> new AccountEditStage().open(acc));
        Window expired = Fx.waitFor("ebay-Account bearbeiten");
        fire(expired, "Anmeldung testen");
        assertTrue(Fx.click("ebay-Anmeldung ungültig", "OK").contains("abgelaufen"));
        Fx.click("ebay-Account bearbeiten", "Abbrechen");
    }

    @Test
    void fetchOrderAndBuyer() throws Exception {
        // An account with a token must exist before the sales list opens.
        account(true);
        Fx.start(() -> new SalesListStage().open(null));
        Window list = Fx.waitFor("Verkäufe bei ebay");
        MenuBar bar = (MenuBar) list.getScene().getRoot().lookup(".menu-bar");
        // The same order id twice, then an unknown one; each pass goes through the first item of
        // the first menu, the input dialog and the result dialog.
        for (String id : new String[] { "23-12345-67890", "23-12345-67890", "99-unbekannt" }) {
            Fx.start(() -> { bar.getMenus().get(0).getItems().get(0).fire(); return null; });
            Window input = Fx.waitFor("ebay-Verkauf abrufen");
            Fx.run(() -> { ((TextField) input.getScene().getRoot().lookup(".text-field")).setText(id); return null; });
            fire(input, "OK");
            String result = Fx.click("Abruf durchgeführt", "OK");
            // Ids starting with 23 must yield one order, the unknown id none; the result text
            // serves as the failure message.
            assertTrue(result.contains(id.startsWith("23") ? "1 Orders erhalten" : "0 Orders erhalten"), result);
        }
        // The repeated id adds no second order row.
        assertEquals(1, ((Number) Db.value("SELECT COUNT(*) AS v FROM ebay_orders")).intValue());
        assertEquals(2, ((Number) Db.value("SELECT COUNT(*) AS v FROM ebay_transactions")).intValue());

        TableView table = (TableView) list.getScene().getRoot().lookup(".table-view");
        // Aktualisieren reloads the table, which then holds the one fetched order.
        fire(list, "Aktualisieren");
        Fx.sleep(300);
        assertEquals(1, table.getItems().size());
        Fx.run(() -> { table.getSelectionModel().select(0); return null; });
        // With the row selected, the second item of the first menu fetches that order's buyer; the
        // sleep gives it time before the database is read.
        Fx.start(() -> { bar.getMenus().get(0).getItems().get(1).fire(); return null; });
        Fx.sleep(1500);
        assertEquals("Weiß", Db.value("SELECT buyer_last_name AS v FROM ebay_orders"));
        assertEquals("Hauptstraße 7", Db.value("SELECT buyer_street AS v FROM ebay_orders"));
        // The buyer's update time must be set as well.
        assertNotNull(Db.value("SELECT local_buyer_updated AS v FROM ebay_orders"));
        Fx.click("Verkäufe bei ebay", "OK");
    }

    @Test
    void fetchAllOrdersOverPages() throws Exception {
        String data = Files.readString(DATA);
        // The first <Order> element including its closing tag: 8 is the length of '</Order>'.
        String order = data.substring(data.indexOf("<Order>"), data.indexOf("</Order>") + 8);
        StringBuilder orders = new StringBuilder();
        // Each copy gets its own order id and transaction id, e.g. O-7 and T7 for i = 7, so the
        // sync sees 150 distinct orders.
        for (int i = 0; i < 150; i++) {
            orders.append(order.replace("110012345678-2000001", "O-" + i).replace("<TransactionID>2000001", "<TransactionID>T" + i));
        }
        // The copies take the place of the original order in the written file.
        Path big = Files.writeString(Path.of("target/ebay-150.xml"), data.replace(order, orders));
        stop();
        startStandin(big);
        Status st = new Status();
        assertTrue(new OrderSync(account(true)).fetchOrders(null, st));
        assertFalse(st.hasErrors(), st.getErrorString());
        // The info lines expect the 151 stored orders to arrive as one page of 100 and one of 51.
        assertTrue(st.getInfoString().contains("100 Orders erhalten\n51 Orders erhalten"), st.getInfoString());
        assertEquals(151, ((Number) Db.value("SELECT COUNT(*) AS v FROM ebay_orders")).intValue());
    }

    @Test
    void failedSaveSkipsNoOtherOrder() throws Exception {
        // One item title is replaced by 401 x's; the test expects this to cost exactly one error
        // while fetchOrders still returns true.
        Path data = Files.writeString(Path.of("target/ebay-long-title.xml"), Files.readString(DATA).replace("Kaffeebecher Keramik blau", "x".repeat(401)));
        stop();
        startStandin(data);
        Status st = new Status();
        assertTrue(new OrderSync(account(true)).fetchOrders(null, st));
        assertEquals(1, st.errors.size(), st.getErrorString());
        // The other data is still stored: 2 orders and 2 transactions.
        assertEquals(2, ((Number) Db.value("SELECT COUNT(*) AS v FROM ebay_orders")).intValue());
        assertEquals(2, ((Number) Db.value("SELECT COUNT(*) AS v FROM ebay_transactions")).intValue());
    }
}
