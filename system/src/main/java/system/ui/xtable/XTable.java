/*
 * A BorderPane that shows database rows in a TableView, with a status bar holding refresh and
 * configure buttons and a row count. Callers register table names with their kuerzel, a primary
 * key column, display columns and extra SQL elements. update checks this setup once, remembers the
 * current sort order, has XTableFkt.updateData build the query and reload the rows, then restores
 * that order or applies the default sort. Each row is an ObservableList whose slot 0 holds the
 * primary key, followed by the visible column values in list order. The selection, select and
 * delete helpers all read that slot 0.
 */
package system.ui.xtable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import system.db.ConStatus;
import system.db.Conn;
import system.db.DbConf;
import system.db.Dbcp;
import system.sql.SqlElement;
import system.status.Status;
import system.tools.TDatabase;
import system.tools.TIcons;
import system.tools.TList;
import system.tools.TMsg;
import system.tools.TString;
import system.ui.XButton;
import system.ui.XLabel;

public class XTable extends BorderPane {
    /**
     * Set to true once initCheck passes, and never reset, so the setup is not checked again on
     * later updates.
     */
    private boolean initCheckOk = false;

    private final String ident;  // z.B. personen
    private final TableView tableView;
    private final HBox statusBar;
    private final Label lStatus;

    private final Class<? extends DbConf> dbConf;
    /**
     * Connection configuration used for queries and deletes; it starts equal to dbConf and
     * setXConConfig can replace it.
     */
    private Class<? extends DbConf> dbConfCustomize;

    protected String bedingung;
    protected XTableColumn primaryKeyColumn;
    /**
     * Column name and ascending flag, used only when there is no previous sort order to restore.
     */
    protected Map.Entry<String, Boolean> defaultSortColumn;
    /**
     * Snapshot of the sort order taken before a reload and re-added afterwards.
     */
    private ObservableList sortList;

    protected final ArrayList<SqlElement> sqlElements = new ArrayList<>();
    /**
     * Insertion order matters: tables go into the query in this order, and the first entry is the
     * one the delete helpers target. Putting an existing name again replaces its kuerzel but keeps
     * its position.
     */
    protected final LinkedHashMap<String, String> tableList = new LinkedHashMap<>();
    protected ArrayList<XTableColumn> tableColumnList = new ArrayList<>();
    private HashMap<String, XTableColumnConfig> configMap;

    public void addTableName(String tableName, String kuerzel) {
        tableList.put(tableName, kuerzel);
    }

    public void setDefaultSortColumn(String columnName, boolean asc) {
        defaultSortColumn = new AbstractMap.SimpleEntry<>(columnName, asc);
    }

    /**
     * The key column is hidden and uses colName for all three names; XTableFkt selects it first
     * and stores it in slot 0 of every row.
     */
    public void setPrimaryKeyColumn(String colName) {
        primaryKeyColumn = new XTableColumn();
        primaryKeyColumn.setName(colName);
        primaryKeyColumn.setVisible(false);
        primaryKeyColumn.setVisibleName(colName);
        primaryKeyColumn.setColumnName(colName);
    }

    public XTableColumn addColumn(String colName, String visibleName, XTableColType tableColType) {
        return addColumn(colName, visibleName, true, tableColType);
    }

    /**
     * Columns are appended in call order, and that order sets both their SELECT position and the
     * row index they read. Invisible columns stay in the list but are skipped in the query and in
     * the rows.
     */
    public XTableColumn addColumn(String colName, String visibleName, boolean visible, XTableColType tableColType) {
        XTableColumn col = new XTableColumn();
        col.setColumnName(colName);
        col.setVisibleName(visibleName);
        // The stored per-column config is looked up by column name, but only when configMap has
        // been set.
        if (configMap != null) {
            col.columnConfig = configMap.get(colName);
        }

        col.setTableColType(tableColType);
        col.setVisible(visible);
        tableColumnList.add(col);

        return col;
    }

    public TableView getTableView() {
        return tableView;
    }

    public void setXConConfig(Class<? extends DbConf> xConConfig) {
        this.dbConfCustomize = xConConfig;
    }

    public XTable(String ident, Class<? extends DbConf> dbConf) {
        this.ident = ident;
        this.dbConf = dbConf;
        this.dbConfCustomize = dbConf;

        tableView = new TableView();
        tableView.getStylesheets().add("css/table.css");
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        lStatus = new XLabel();
        lStatus.setGraphic(new XLabel(TIcons.info));
        Button bAktualisieren = new XButton(TIcons.refresh, "Aktualisieren");
        Button bAnpassen = new XButton(TIcons.zahnrad, "Anpassen");

        // Both button handlers share this one Status instance, so messages from every refresh
        // collect in it.
        Status st = new Status<>();

        bAktualisieren.setOnAction(event -> update(st));
        // Opens the column editor on the live column list and reloads only when the editor returns
        // true.
        bAnpassen.setOnAction(event -> {
            XTableConfigEdit xTableConfigEdit = new XTableConfigEdit();
            boolean ok = xTableConfigEdit.open(tableColumnList);
            if (ok) {
                update(st);
            }

            printColumns();    // DEBUG
        });

        statusBar = new HBox(bAktualisieren, bAnpassen, lStatus);

        setCenter(tableView);
        setBottom(statusBar);
    }

    public void setBedingung(String bedingung) {
        this.bedingung = bedingung;
    }

    /**
     * Order matters: check the setup, snapshot the sort, reload, then restore. For example, if the
     * user sorted by one column descending, the snapshot holds that column. Because updateData is
     * called without a column reset, the same TableColumn object is still present and can be
     * re-added.
     */
    public void update(Status st) {
        if (!initCheck(st)) {
            return;
        }

        // Taken before updateData so the restore below uses the order the user had before the
        // reload.
        boolean sortOrderExists = saveCurrentSortOrder();
        XTableFkt.updateData(this, false, st);

        if (sortOrderExists) {
            tableView.getSortOrder().addAll(sortList);
        } else {
            sortByDefaultOrder();
        }

        // From here on sortList refers to the table's live sort-order list, not to a copy.
        sortList = tableView.getSortOrder();

        int count = tableView.getItems().size();
        lStatus.setText(count + " Einträge");
    }

    /**
     * Each missing part adds its own error to st. The result is latched only when st holds no
     * errors, so a failing call returns false and the next call checks everything again.
     */
    private boolean initCheck(Status st) {
        if (!initCheckOk) {
            if (tableList.isEmpty()) {
                st.addError("table-name(s) not defined");
            }
            if (primaryKeyColumn == null) {
                st.addError("primary key column undefined");
            }
            if (tableColumnList.isEmpty()) {
                st.addError("no columns defined");
            }
            if (st.hasNoErrors()) {
                initCheckOk = true;
            }
        }

        return initCheckOk;
    }

    public void printColumns() {
        for (XTableColumn col : tableColumnList) {
            System.out.println(col.toStringDebug());
        }
    }

    /**
     * Parses the text of slot 0 of each selected row as a UUID and skips rows that are not lists.
     * An empty list is returned when nothing is selected, and key text that is not a UUID makes
     * fromString throw.
     */
    public ArrayList<UUID> getSelectedUuidList() {
        ArrayList<UUID> retList = new ArrayList<>();
        ObservableList list = tableView.getSelectionModel().getSelectedItems();
        if (list == null || list.isEmpty()) return retList;

        for (Object selRow : list) {
            if (selRow instanceof ObservableList<?>) {
                ObservableList<Object> row = (ObservableList) selRow;
                Object primaryKey = row.get(0);
                UUID uuid = UUID.fromString(primaryKey.toString());
                retList.add(uuid);
            }
        }

        return retList;
    }

    /**
     * Casts slot 0 directly to UUID. This relies on updateData having turned String keys into UUID
     * objects. Returns null when nothing is selected.
     */
    public UUID getSelectedUuid() {
        Object sel = tableView.getSelectionModel().getSelectedItem();
        if (sel == null) return null;

        if (sel instanceof ObservableList<?>) {
            ObservableList<Object> row = (ObservableList) sel;
            Object primaryKey = row.get(0);
            return (UUID) primaryKey;
        }

        return null;
    }

    /**
     * For integer keys: slot 0 of each selected row is cast to Integer, so a key of another type
     * throws ClassCastException.
     */
    public ArrayList<Integer> getSelectedIdList() {
        ArrayList<Integer> retList = new ArrayList<>();
        ObservableList list = tableView.getSelectionModel().getSelectedItems();
        if (list == null || list.isEmpty()) return retList;

        for (Object selRow : list) {
            if (selRow instanceof ObservableList<?>) {
                ObservableList<Object> row = (ObservableList) selRow;
                Object primaryKey = row.get(0);
                retList.add((Integer) primaryKey);
            }
        }

        return retList;
    }

    /**
     * Returns -1 when nothing is selected or the selected item is not a row list.
     */
    public int getSelectedId() {
        Object sel = tableView.getSelectionModel().getSelectedItem();
        if (sel == null) return -1;

        if (sel instanceof ObservableList<?>) {
            ObservableList<Object> row = (ObservableList) sel;
            Object primaryKey = row.get(0);
            return (int) primaryKey;
        }

        return -1;
    }

    protected Conn getConn(Status st) {
        return Dbcp.getCon(dbConfCustomize, st);
    }

    /**
     * Deletes without asking, always from the first table in tableList. An empty tableList makes
     * iterator().next() throw NoSuchElementException.
     */
    public ConStatus deleteSelectedByUuidSilent(Status st) {
        ArrayList<UUID> uuidList = getSelectedUuidList();
        String firstTableName = tableList.entrySet().iterator().next().getKey();
        return TDatabase.deleteByUuidList(dbConfCustomize, firstTableName, uuidList, st);
    }

    /**
     * An empty selection shows an error and returns NO_ACTION, and so does a declined
     * confirmation. Otherwise it deletes, and only on success reloads so the removed rows
     * disappear.
     */
    public ConStatus deleteSelectedByUuid(Status st) {
        ArrayList<UUID> uuidList = getSelectedUuidList();

        if (TList.isEmpty(uuidList)) {
            TMsg.error(null, "Löschen", "Kein Eintrag zum Löschen ausgewählt.", null);
            return new ConStatus(ConStatus.Status.NO_ACTION);
        }

        boolean del = TMsg.confirmDelete(null, "Wirklich löschen?", uuidList.size() + " Einträge ausgewählt");

        if (!del) {
            return new ConStatus(ConStatus.Status.NO_ACTION);
        }

        ConStatus status = deleteSelectedByUuidSilent(st);
        if (status.hasError()) {
            TMsg.error(null, "Löschen", "Daten konnten nicht gelöscht werden", status.getError());

        } else {
            update(st);
        }

        return status;
    }

    /**
     * Case-insensitive search that returns the first match, or null for an empty name. The primary
     * key column is not in this list, so it is never found here.
     */
    public XTableColumn getColumn(String colName) {
        if (TString.isEmpty(colName)) return null;

        for (XTableColumn col : tableColumnList) {
            if (col.getColumnName().equalsIgnoreCase(colName)) {
                return col;
            }
        }

        return null;
    }

    /**
     * Copies the order into a new list so later changes to the table's sort order do not alter the
     * snapshot. Returns whether at least one column was sorted.
     */
    private boolean saveCurrentSortOrder() {
        ObservableList sort = tableView.getSortOrder();
        sortList = FXCollections.observableArrayList(sort);
        return sortList != null && !sortList.isEmpty();
    }

    /**
     * Does nothing without a default or when getColumn finds no such column. For example, ("name",
     * false) sets that column to DESCENDING and appends it to the sort order.
     */
    public void sortByDefaultOrder() {
        if (defaultSortColumn == null) return;

        ObservableList sort = tableView.getSortOrder();
        XTableColumn col = getColumn(defaultSortColumn.getKey());
        if (col == null) {
            return;
        }

        boolean asc = defaultSortColumn.getValue();
        TableColumn.SortType sortType = asc ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING;
        col.getTableColumn().setSortType(sortType);
        sort.add(col.getTableColumn());
    }

    public String printQuery() {
        String query = XTableFkt.getQuery(this);
        System.out.println(query);
        return query;
    }


    public void add(SqlElement base) {
        sqlElements.add(base);
    }

    /**
     * Compares slot 0 of each row with uuid, then selects the first match, scrolls it into view
     * and returns true. Rows whose key is not a UUID object never match.
     */
    public boolean select(UUID uuid) {
        for (Object rowObj : tableView.getItems()) {
            if (rowObj instanceof ObservableList) {

                ObservableList row = (ObservableList) rowObj;
                Object rowFirstObj = row.get(0);

                if (rowFirstObj instanceof UUID) {
                    UUID uuidRow = (UUID) rowFirstObj;

                    if (uuidRow.equals(uuid)) {
                        tableView.getSelectionModel().select(rowObj);
                        tableView.scrollTo(rowObj);
                        return true;
                    }
                    
                }

            }
        }

        return false;
    }

}
