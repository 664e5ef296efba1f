package system.tools;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import system.db.ConStatus;
import system.db.Conn;
import system.db.DbConf;
import system.db.Dbcp;
import system.status.Status;

public class TDatabase {

    /**
     * Doubles the single quotes of a value that goes into an SQL string literal.
     */
    public static String escape(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Deletes the rows of the table whose column uuid is in the list.
     */
    public static ConStatus deleteByUuidList(Class<? extends DbConf> dbConf, String table, List<UUID> uuids, Status st) {
        if (TList.isEmpty(uuids)) {
            return new ConStatus(ConStatus.Status.NO_ACTION);
        }
        Conn con = Dbcp.getCon(dbConf, st);
        if (con == null) {
            return new ConStatus(ConStatus.Status.ERROR, st.getErrorString());
        }
        String marks = String.join(",", Collections.nCopies(uuids.size(), "?"));
        Status stDel = new Status();
        int count = con.execUpdate("DELETE FROM " + table + " WHERE uuid IN (" + marks + ")", stDel, uuids.toArray());
        con.close();
        if (count < 0) {
            st.addError(stDel.getErrorString());
            return new ConStatus(ConStatus.Status.ERROR, stDel.getErrorString());
        }
        return new ConStatus(ConStatus.Status.OK);
    }
}
