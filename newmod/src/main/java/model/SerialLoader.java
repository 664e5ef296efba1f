/*
 * Looks up the updateclub IDs stored for a serial and passes them, together with the serial, to
 * UpdateClub.findByIds.
 */
package model;

import java.util.ArrayList;

import Control.database.DbCursor;
import app.serial.UpdateClub;
import datasource.DbConfig;
import datasource.DbProvider;

public class SerialLoader {

    /**
     * The update-club members stored under the serial.
     */
    public static ArrayList load(String serial) {
        DbCursor cursor = DbProvider.get(DbConfig.class);
        cursor.query("SELECT ID FROM updateclub WHERE SERIAL = ?", serial);
        ArrayList<Integer> ids = new ArrayList<>();
        while (cursor.next()) {
            ids.add(cursor.getInt("ID"));
        }
        // A null result becomes an empty list; a database error from query is thrown, not caught.
        ArrayList members = UpdateClub.findByIds(ids, serial);
        return members == null ? new ArrayList() : members;
    }
}
