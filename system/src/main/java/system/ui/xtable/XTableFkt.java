/*
 * Static helpers that turn an XTable's setup into a SELECT and load the result into its TableView.
 * getQuery adds the key column, the visible columns, the registered tables and the extra SQL
 * elements to a MySQL SqlQuery, then appends bedingung as a WHERE clause. updateData creates the
 * TableColumns on the first load and binds each visible column to its index in the row list. It
 * then runs the query and builds one ObservableList per result row. render converts each cell
 * value to text according to the column's XTableColType.
 */
package system.ui.xtable;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import system.db.Conn;
import system.db.DbConf;
import system.sql.Column;
import system.sql.SqlElement;
import system.sql.SqlQuery;
import system.sql.Table;
import system.status.Status;
import system.tools.TC;
import system.tools.TCal;
import system.tools.TString;

public class XTableFkt {

    protected static String getQuery(XTable table) {
        SqlQuery r = new SqlQuery(DbConf.DbType.MySQL);
        
        // The key is always the first selected column, which matches slot 0 of each loaded row.
        XTableColumn pri = table.primaryKeyColumn;
        r.add(new Column(pri.getTableKuerzel(), pri.getColumnName()));
        
        for (XTableColumn col : table.tableColumnList) {
            if (!col.isVisible()) continue;
            r.add(new Column(col.getTableKuerzel(), col.getColumnName()));
        }

        for (Map.Entry<String, String> entry : table.tableList.entrySet()) {
            r.add(new Table(entry.getKey(), entry.getValue()));
        }

        for (SqlElement element : table.sqlElements) {
            r.add(element);
        }

        StringBuilder b = new StringBuilder(r.getQuery());
        // The WHERE clause goes after everything SqlQuery generated, and only when bedingung is
        // set.
        if (TString.isSet(table.bedingung)) {
            b.append(" WHERE ").append(table.bedingung);
        }

        return b.toString();
    }

    protected static void updateData(XTable table, boolean forceColumnReset, Status st) {
        Conn con = table.getConn(st);
        if (con == null) {
            st.addError("DB-Verbindung fehlt");
            return;
        }

        TableView tableView = table.getTableView();
        // Items are cleared before the query runs, so a failed query leaves the table empty.
        tableView.getItems().clear();
        if (forceColumnReset) {
            tableView.getColumns().clear();
        }

        // Columns are created only when the TableView has none, which happens on the first load or
        // after a forced reset; later loads reuse the existing TableColumns.
        boolean createCols = tableView.getColumns().isEmpty();

        if (createCols) {
            TableColumn priKeyCol = table.primaryKeyColumn.getTableColumn();
            tableView.getColumns().add(priKeyCol);
            priKeyCol.setVisible(false);
        }

        // Incremented before use, so the first visible column reads index 1, since index 0 is the
        // key. For example, with a visible, b hidden and c visible, a reads 1 and c reads 2.
        int colNr = 0;

        // Columns erstellen und headings setzen

        for (XTableColumn col : table.tableColumnList) {
            if (!col.isVisible()) continue;
            colNr++;

            if (createCols) {
                TableColumn tCol = col.getTableColumn();
                tableView.getColumns().add(tCol);
            }

            // CellValueFactory
            int colIndex = colNr;
            // The value and cell factories are set again on every load, including for reused
            // columns; colIndex is a per-iteration copy that the lambda can capture.
            TableColumn<ObservableList, Object> tcol = col.getTableColumn();
            tcol.setCellValueFactory(param -> {
                Object obj = param.getValue().get(colIndex);
                return new SimpleObjectProperty<>(obj);
            });

            col.getTableColumn().setCellFactory(column -> new TableCell<ObservableList, Object>() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    // Null or empty cells get no text, so reused cells do not keep old values.
                    if (item != null && !empty) {
                        setText(render(item, col.getTableColType()));
                    } else {
                        setText(null);
                    }
                }
            });
        }

        String query = getQuery(table);
        boolean queryOk = con.execQuery(query, st);
        if (!queryOk) {
            // On a failed query the connection is closed here, because the try/finally below is
            // never reached.
            con.close();
            return;
        }

        try {
            ObservableList<ObservableList> data = FXCollections.observableArrayList();
            while (con.next()) {
                // Values are added in the same order as getQuery's SELECT, so the cell factories'
                // indexes line up with this list.
                ObservableList<Object> row = FXCollections.observableArrayList();

                XTableColumn pri = table.primaryKeyColumn;
                Object priKeyData = con.resObject(pri.getColumnName());

                // String keys become UUID objects so getSelectedUuid and select can compare them;
                // keys of other types are kept as read.
                if (priKeyData instanceof String) {
                    priKeyData = UUID.fromString((String) priKeyData);
                }

                row.add(priKeyData);

                for (XTableColumn col : table.tableColumnList) {
                    if (!col.isVisible()) continue;

                    String colname = col.getColumnName();
                    Object dataObject = con.resObject(colname);

                    if (col.hasComboList()) {
                        // For combo columns, the raw value is cast to Integer and replaced by the
                        // looked-up display value.
                        dataObject = col.getComboValue((Integer) dataObject);
                    }

                    row.add(dataObject);
                }

                data.add(row);
            }

            tableView.setItems(data);
        } finally {
            con.close();
        }
    }


    /**
     * Integer and Long values are caught by the first branch, so another Number branch never sees
     * them. For example, an Integer in a currency column falls through to String.valueOf and
     * prints as plain digits. Any type and column combination without a rule ends at that same
     * fallback.
     */
    private static String render(Object data, XTableColType typ) {
        if (data instanceof Integer || data instanceof Long) {
            if (typ == XTableColType.intNumber) {
                return String.valueOf(data);
            } else if (typ == XTableColType.fileSize) {
                return TC.toStringFileSize(((Number) data).longValue());
            }
        } else if (data instanceof Number) {
            if (typ == XTableColType.decimalVarLength) {
                return TC.toString((Number) data, -1);
            } else if (typ == XTableColType.currency) {
                return TC.toString((Number) data, 2);
            }
        } else if (data instanceof Date) {
            return TCal.toString((Date) data);
        } else if (data instanceof Timestamp) {
            // Only the two UTC types are converted to a UTC ZonedDateTime; every other column type
            // uses the plain Timestamp format below.
            if (typ == XTableColType.timestampUTCsec) {
                ZonedDateTime zdt = TCal.toZonedDateTimeUTC((Timestamp) data);
                return TCal.toStringSec(zdt);
            } else if (typ == XTableColType.timestampUTC) {
                ZonedDateTime zdt = TCal.toZonedDateTimeUTC((Timestamp) data);
                return TCal.toString(zdt);
            }
            
            return TCal.toString((Timestamp) data);
        } else if (data instanceof Boolean) {
            if (typ == XTableColType.bool) {
                // In bool columns, true shows as "X" and false as an empty string.
                boolean bdata = (boolean) data;
                if (bdata) {
                    return "X";
                } else {
                    return new String();
                }
            }
        }

        return String.valueOf(data);
    }


}
