/*
 * Reflection-based storage for the eBay tables. Every public instance field of a subclass,
 * including the inherited uuid, is one column, named by putting an underscore before each capital
 * letter and lower-casing. load runs a SELECT on the module's data source and fills fresh
 * instances column by column, converting timestamps and UUIDs on the way. loadOne narrows that to
 * one column value. save writes all fields in one UPDATE OR INSERT matched on uuid. Subclasses
 * need an accessible no-argument constructor.
 */
package newmod.ebay2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringJoiner;
import java.util.UUID;

import system.db.Conn;
import system.db.DbConf;
import system.db.Dbcp;
import system.status.Status;
import system.tools.TCal;

/**
 * A row of an eBay table: each public field is the column of its name in snake case
 * (accountUuid: account_uuid); the key is uuid. Times are stored in UTC.
 */
abstract class EbayRecord {

    public UUID uuid;

    /**
     * getFields returns only public fields, inherited ones included, so uuid is always in the
     * list. save takes column names and values from this one list in a single pass, which keeps
     * them aligned even though getFields guarantees no order.
     */
    private static ArrayList<Field> fields(Class<?> cls) {
        ArrayList<Field> list = new ArrayList<>();
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                list.add(f);
            }
        }
        return list;
    }

    private static String column(Field f) {
        // Example: accountUuid becomes account_uuid, and localOrderUpdated becomes
        // local_order_updated; a name without capitals stays as it is.
        return f.getName().replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    /**
     * The records of the table that match the condition, its values as parameters.
     */
    static <T extends EbayRecord> ArrayList<T> load(Class<T> cls, String table, String where, Status st, Object... params) {
        ArrayList<T> list = new ArrayList<>();
        // Reading always uses EbayDataSource.DB_CONF, while save writes to whichever configuration
        // it is given.
        Conn con = Dbcp.getCon(EbayDataSource.DB_CONF, st);
        // Without a connection the result is an empty list, which looks the same as no matching
        // rows.
        if (con == null) {
            return list;
        }
        try {
            // table and where become part of the SQL text; only params are passed as bound values.
            if (con.execQuery("SELECT * FROM " + table + " WHERE " + where, st, params)) {
                while (con.next()) {
                    T rec = cls.getDeclaredConstructor().newInstance();
                    for (Field f : fields(cls)) {
                        Object value = con.resObject(column(f));
                        // A stored time is taken as UTC when it is turned back into a
                        // ZonedDateTime.
                        if (value instanceof Timestamp) {
                            value = TCal.toZonedDateTimeUTC((Timestamp) value);
                        } else if (value != null && f.getType() == UUID.class) {
                            value = UUID.fromString(value.toString());
                        }
                        // A SQL NULL is not written into a primitive field, such as
                        // EbayAccount.sandbox, because setting null there would throw; the field
                        // keeps its default, false or 0.
                        if (value != null || !f.getType().isPrimitive()) {
                            f.set(rec, value);
                        }
                    }
                    list.add(rec);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing constructor or an inaccessible field is a coding error, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        } finally {
            // The connection is closed on success and after a thrown exception alike.
            con.close();
        }
        return list;
    }

    static <T extends EbayRecord> T loadOne(Class<T> cls, String table, String column, Object value, Status st) {
        // Builds "column = ?" with the value bound, and returns the first row, or null on no match
        // or no connection.
        ArrayList<T> list = load(cls, table, column + " = ?", st, value);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Inserts the record, or updates it when its uuid is stored; a new record gets its uuid.
     */
    boolean save(Class<? extends DbConf> dbConf, String table, Status st) {
        // The uuid is assigned before the values are collected, so a new record is written with it
        // and later saves update that same row.
        if (uuid == null) {
            uuid = UUID.randomUUID();
        }
        ArrayList<Field> fields = fields(getClass());
        StringJoiner columns = new StringJoiner(", ");
        Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                columns.add(column(fields.get(i)));
                values[i] = fields.get(i).get(this);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Conn con = Dbcp.getCon(dbConf, st);
        if (con == null) {
            return false;
        }
        // One placeholder per field; for example, 9 fields give nine question marks.
        String marks = String.join(", ", Collections.nCopies(values.length, "?"));
        // MATCHING (uuid) updates the row with this uuid if it exists and inserts one otherwise.
        int count = con.execUpdate("UPDATE OR INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ") MATCHING (uuid)", st, values);
        con.close();
        // Also false when the statement affected no row.
        return count > 0;
    }
}
