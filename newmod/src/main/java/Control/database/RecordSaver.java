package Control.database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Stores one record of a table by its ID: inserted when the id is 0 or less, else updated. The
 * values go in as parameters.
 */
public class RecordSaver {

    private final int id;
    private final String table;
    private final boolean storeNulls;
    private final ArrayList<String> columns = new ArrayList<>();
    private final ArrayList<Object> values = new ArrayList<>();
    private DbCursor db;

    /**
     * storeNulls: put writes NULL for a null value; otherwise the column is left out.
     */
    public RecordSaver(int id, String table, boolean storeNulls) {
        this.id = id;
        this.table = table;
        this.storeNulls = storeNulls;
    }

    public RecordSaver(int id, String table) {
        this(id, table, true);
    }

    public void put(String column, Object value) {
        add(column, value, storeNulls);
    }

    public void putDate(String column, Calendar value, boolean storeNull) {
        add(column, value, storeNull);
    }

    public void putValue(String column, Object value) {
        put(column, value);
    }

    public void putDecimal(String column, BigDecimal value, boolean storeNull) {
        add(column, value, storeNull);
    }

    private void add(String column, Object value, boolean storeNull) {
        if (value != null || storeNull) {
            columns.add(column);
            values.add(value);
        }
    }

    public void setDatabase(DbCursor db) {
        this.db = db;
    }

    public void setConnection(DbCursor db) {
        setDatabase(db);
    }

    /**
     * execute() that reports a database error in its result instead of throwing.
     */
    public SaveResult save() {
        try {
            int savedId = execute();
            return new SaveResult(savedId > 0, savedId);
        } catch (RuntimeException e) {
            System.err.println(e);
            return new SaveResult(false, 0);
        }
    }

    /**
     * Returns the record's id (the new one after an insert), 0 when no record has the id to
     * update; throws when the database reports an error.
     */
    public int execute() {
        ArrayList<Object> params = new ArrayList<>(values);
        String sql;
        if (id <= 0) {
            sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ") RETURNING ID";
        } else {
            sql = "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE ID = ? RETURNING ID";
            params.add(id);
        }
        db.query(sql, params.toArray());
        return db.next() ? db.getInt("ID") : 0;
    }
}
