package testutil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import db.firebird.FirebirdDbConf;
import system.db.Conn;
import system.db.Dbcp;
import system.status.Status;

/**
 * SQL on the program's database, for preparing and checking tests.
 */
public class Db {

    public static void sql(String sql, Object... params) {
        Status st = new Status();
        Conn con = Dbcp.getCon(FirebirdDbConf.class, st);
        assertTrue(con.execUpdate(sql, st, params) >= 0, st.getErrorString());
        con.close();
    }

    /**
     * The column v of the first row.
     */
    public static Object value(String sql, Object... params) {
        Status st = new Status();
        Conn con = Dbcp.getCon(FirebirdDbConf.class, st);
        assertTrue(con.execQuery(sql, st, params), st.getErrorString());
        Object v = con.next() ? con.resObject("v") : null;
        con.close();
        return v;
    }
}
