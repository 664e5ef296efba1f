/*
 * Integration tests that drive XTable against a real Firebird table. The BeforeAll step recreates
 * xtable_test with three rows. Each test builds an XTable and triggers updates on the JavaFX
 * thread through the Fx helpers. It then checks the generated query, the column state, the
 * rendered cell texts and the database itself. The tests share one table: the first adds a row and
 * deletes it again, leaving the three seeded rows that usesCustomConnectionConfig counts.
 */
package system.ui.xtable;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import system.db.ConStatus;
import system.db.Conn;
import system.db.DbConf;
import system.db.Dbcp;
import system.status.Status;
import system.test.Fx;
import system.test.TestGlobal;
import system.test.TestGlobal.TestDbConf;

class XTableTest {

    static final UUID A = UUID.randomUUID(), B = UUID.randomUUID(), C = UUID.randomUUID();

    @BeforeAll
    static void createTable() {
        TestGlobal.init();
        // RECREATE drops any earlier table, so each run starts from exactly the three rows
        // inserted below.
        sql("RECREATE TABLE xtable_test (uuid VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(50), n INTEGER, amount DECIMAL(18,2), created TIMESTAMP, flag BOOLEAN)");
        insert(A, "Anton", 1, "5");
        insert(B, "Berta", 2, "1234.5");
        insert(C, "Cäsar", 3, "7");
    }

    static void sql(String sql, Object... params) {
        Status st = new Status();
        Conn con = Dbcp.getCon(TestDbConf.class, st);
        // A negative update count means failure, and the Status error text then becomes the
        // assertion message.
        assertTrue(con.execUpdate(sql, st, params) >= 0, st.getErrorString());
        con.close();
    }

    static void insert(UUID uuid, String name, int n, String amount) {
        // Only n == 2 (Berta) gets flag true, and the amount is parsed as an exact BigDecimal.
        sql("INSERT INTO xtable_test VALUES (?,?,?,?,?,?)", uuid, name, n, new BigDecimal(amount),
                Timestamp.valueOf("2024-03-01 12:00:00"), n == 2);
    }

    /**
     * The key column comes first in the query and takes hidden view column 0. The added columns
     * follow at indexes 1 to 5.
     */
    static XTable table() {
        XTable t = new XTable("test", TestDbConf.class);
        t.addTableName("xtable_test", null);
        t.setPrimaryKeyColumn("uuid");
        t.addColumn("name", "Name", XTableColType.stringShort);
        t.addColumn("n", "Nr", XTableColType.intNumber);
        t.addColumn("amount", "Betrag", XTableColType.currency);
        t.addColumn("created", "Zeit", XTableColType.timestampUTC);
        t.addColumn("flag", "X", XTableColType.bool);
        return t;
    }

    static Stage show(XTable t) {
        return Fx.run(() -> {
            Stage s = new Stage();
            s.setTitle("XTable");
            s.setScene(new Scene(t, 900, 400));
            s.show();
            return s;
        });
    }

    @Test
    void showsRowsWithConditionAndReloads() {
        XTable t = table();
        // Keeps Berta and Cäsar only, so Anton must be absent and the status shows two entries.
        t.setBedingung("n > 1");
        t.setDefaultSortColumn("name", false);
        Stage stage = show(t);
        Status st = new Status();
        Fx.run(() -> { t.update(st); return null; });
        assertFalse(st.hasErrors(), st.getErrorString());
        // The sort order is not in the SQL, so it is applied in the view.
        assertEquals("SELECT uuid, name, n, amount, created, flag FROM xtable_test WHERE n > 1", XTableFkt.getQuery(t));

        List<TableColumn> cols = t.getTableView().getColumns();
        assertFalse(cols.get(0).isVisible());
        assertEquals("Name", cols.get(1).getText());
        assertEquals(cols.get(1), t.getTableView().getSortOrder().get(0));
        // CSS and layout are applied before reading texts so that cells exist and hold formatted
        // values.
        String texts = Fx.run(() -> { stage.getScene().getRoot().applyCss(); stage.getScene().getRoot().layout(); return Fx.texts(t); });
        // Currency uses a comma decimal and dot grouping: 1234.5 renders as 1.234,50.
        assertTrue(texts.contains("Cäsar\n3\n7,00\n"), texts);
        assertTrue(texts.contains("Berta\n2\n1.234,50\n"), texts);
        assertTrue(texts.contains("2 Einträge"));
        assertFalse(texts.contains("Anton"));
        // With sort flag false, Cäsar is expected ahead of Berta as the first item.
        assertEquals(C, ((ObservableList) t.getTableView().getItems().get(0)).get(0));

        UUID d = UUID.randomUUID();
        insert(d, "Dora", 4, "1");
        // Reloading picks up Dora (n = 4 passes the condition), giving three rows.
        Fx.run(() -> { Fx.find(t, "Aktualisieren").fire(); return null; });
        assertEquals(3, t.getTableView().getItems().size());
        assertTrue(Fx.run(() -> t.select(d)));
        assertEquals(d, t.getSelectedUuid());

        // "Anpassen": hide the column Nr
        Fx.start(() -> { Fx.find(t, "Anpassen").fire(); return null; });
        Window dialog = Fx.waitFor("Angezeigte Spalten");
        // The second check box is cleared. The later assertions expect this to hide the Nr column.
        Fx.run(() -> { ((CheckBox) dialog.getScene().getRoot().lookupAll(".check-box").toArray()[1]).setSelected(false); return null; });
        Fx.click("Angezeigte Spalten", "OK");
        // The dialog's effect is given time to apply before the view is checked.
        Fx.sleep(300);
        assertFalse(cols.get(2).isVisible());
        // The hidden column also drops out of the select list.
        assertEquals("SELECT uuid, name, amount, created, flag FROM xtable_test WHERE n > 1", XTableFkt.getQuery(t));
        texts = Fx.run(() -> { stage.getScene().getRoot().layout(); return Fx.texts(t); });
        assertTrue(texts.contains("Dora\n1,00\n"), texts);

        // delete the selected row after the confirmation
        Fx.run(() -> t.select(d));
        // Deleting waits on a confirmation dialog, so it runs asynchronously while the test clicks
        // Löschen.
        Future<ConStatus> del = Fx.start(() -> t.deleteSelectedByUuid(new Status()));
        Fx.click("1 Einträge ausgewählt", "Löschen");
        assertFalse(assertDoesNotThrow(() -> del.get()).hasError());
        assertEquals(2, t.getTableView().getItems().size());
        Status st2 = new Status();
        Conn con = Dbcp.getCon(TestDbConf.class, st2);
        // Checks the database itself, not only the view.
        con.execQuery("SELECT COUNT(*) AS anz FROM xtable_test WHERE uuid = ?", st2, d);
        con.next();
        assertEquals(0, ((Number) con.resObject("anz")).intValue());
        con.close();
        Fx.run(() -> { stage.close(); return null; });
    }

    @Test
    void reportsMissingDefinitions() {
        XTable t = Fx.run(() -> new XTable("leer", TestDbConf.class));
        Status st = new Status();
        Fx.run(() -> { t.update(st); return null; });
        // All three missing definitions are reported together, newline-separated, in this order.
        assertEquals("table-name(s) not defined\nprimary key column undefined\nno columns defined", st.getErrorString());
    }

    @Test
    void usesCustomConnectionConfig() {
        // Starts with the base DbConf. The connection config is switched to TestDbConf before
        // update, which then loads all three rows.
        XTable t = Fx.run(() -> new XTable("conf", DbConf.class));
        t.addTableName("xtable_test", null);
        t.setPrimaryKeyColumn("uuid");
        t.addColumn("name", "Name", XTableColType.stringShort);
        t.setXConConfig(TestDbConf.class);
        Status st = new Status();
        Fx.run(() -> { t.update(st); return null; });
        assertFalse(st.hasErrors(), st.getErrorString());
        assertEquals(3, t.getTableView().getItems().size());
    }
}
