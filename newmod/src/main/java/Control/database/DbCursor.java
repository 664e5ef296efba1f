/*
 * Runs a query through a connection from Dbcp for the configuration class and copies every result
 * row into memory, then lets the caller step through the rows with next() and read typed values by
 * column. query must run before next and the getters; each query replaces the previous rows and
 * rewinds the position.
 */
package Control.database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import system.db.Conn;
import system.db.DbConf;
import system.db.Dbcp;
import system.status.Status;

/**
 * Runs SQL text on one database and reads the result by column name. The rows are read at once,
 * so no connection stays open.
 */
public class DbCursor {

    private final Class<? extends DbConf> conf;
    private final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
    /**
     * Index of the current row; -1 before the first next().
     */
    private int row;

    public DbCursor(Class<? extends DbConf> conf) {
        this.conf = conf;
    }

    /**
     * Throws when the database reports an error.
     */
    public void query(String sql, Object... params) {
        rows.clear();
        // Reset so that the first next() lands on row 0; a getter called before next would index
        // -1 and throw.
        row = -1;
        Status st = new Status();
        Conn con = Dbcp.getCon(conf, st);
        try {
            // A null connection and a failed execution both surface as an exception carrying the
            // status's error text.
            if (con == null || !con.execQuery(sql, st, params)) {
                throw new IllegalStateException(st.getErrorString());
            }
            while (con.next()) {
                rows.add(con.resRow());
            }
        } finally {
            // Closes the connection even when the query or the row reading throws; the exception
            // still propagates.
            if (con != null) {
                con.close();
            }
        }
    }

    public void execute(String sql) {
        query(sql);
    }

    public boolean next() {
        // Advances first, then tests, so after the last row it returns false and leaves row past
        // the end.
        return ++row < rows.size();
    }

    private Object get(String column) {
        // Column names are upper-cased before lookup, so getInt("id") and getInt("ID") read the
        // same value.
        return rows.get(row).get(column.toUpperCase());
    }

    /**
     * 0 for NULL.
     */
    public int getInt(String column) {
        Object v = get(column);
        // The stored value must be a Number; any other type throws ClassCastException.
        return v == null ? 0 : ((Number) v).intValue();
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public double getDouble(String column) {
        Object v = get(column);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    public BigDecimal getDecimal(String column) {
        return (BigDecimal) get(column);
    }

    public UUID getUuid(String column) {
        Object v = get(column);
        return v == null ? null : UUID.fromString(v.toString());
    }

    public Calendar getCalendar(String column) {
        Object v = get(column);
        if (v == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime((Date) v);
        return c;
    }
}
