/*
 * Wraps one JDBC connection from a Dbcp pool and holds at most one prepared statement and its
 * result at a time. execQuery and execUpdate each close the earlier statement before preparing the
 * new one, so a query's rows must be read with next(), resObject or resRow before the next call.
 * Failures of the exec methods go into the Status as a "SQL-Fehler" item with the SQL text, not
 * out as exceptions. close() also hands the connection back to the pool.
 */
package system.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import system.status.Status;
import system.status.StatusItem;

/**
 * One pooled connection with its current statement and result. Values are bound as parameters:
 * a UUID as its text, a ZonedDateTime as UTC time, a Calendar as its timestamp.
 */
public class Conn {

    private final Connection con;
    private PreparedStatement ps;
    private ResultSet rs;

    Conn(Connection con) {
        this.con = con;
    }

    public boolean execQuery(String sql, Status st, Object... params) {
        try {
            PreparedStatement statement = prepare(sql, params);
            // execute() is true only when the statement gives a result set; otherwise rs stays
            // null and next() returns false.
            rs = statement.execute() ? statement.getResultSet() : null;
            return true;
        } catch (Exception e) {
            st.addError(new StatusItem("SQL-Fehler", sql, null, e));
            return false;
        }
    }

    /**
     * Returns the number of changed rows, or -1 with the error in st.
     */
    public int execUpdate(String sql, Status st, Object... params) {
        try {
            return prepare(sql, params).executeUpdate();
        } catch (Exception e) {
            st.addError(new StatusItem("SQL-Fehler", sql, null, e));
            return -1;
        }
    }

    /**
     * Parameters are bound from index 1; e.g. a ZonedDateTime of 12:15+02:00 is bound as 10:15,
     * the UTC wall time that TCal.toZonedDateTimeUTC reads back.
     */
    private PreparedStatement prepare(String sql, Object[] params) throws Exception {
        closeStatement();
        ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof UUID) {
                p = p.toString();
            } else if (p instanceof ZonedDateTime) {
                p = Timestamp.valueOf(((ZonedDateTime) p).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
            } else if (p instanceof Calendar) {
                p = new Timestamp(((Calendar) p).getTimeInMillis());
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }

    public boolean next() {
        try {
            return rs != null && rs.next();
        } catch (Exception e) {
            return false;
        }
    }

    public Object resObject(String colName) {
        try {
            // Null both for an SQL NULL and for any failure, e.g. when there is no result.
            return rs.getObject(colName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The current row: each column under its upper-case label.
     */
    public HashMap<String, Object> resRow() {
        HashMap<String, Object> row = new HashMap<>();
        try {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // E.g. the label v is stored under V.
                row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    private void closeStatement() throws Exception {
        if (ps != null) {
            ps.close();
        }
        rs = null;
    }

    public void close() {
        try {
            closeStatement();
            con.close();
        } catch (Exception e) {
            // the pool drops a broken connection itself
        }
    }
}
