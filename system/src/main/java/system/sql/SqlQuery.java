/*
 * Keeps columns and tables in one list and splits them only when rendering: Table elements go to
 * FROM and all others to SELECT, each joined with ", ". E.g. Column("o", "id") and Table("orders",
 * "o") give "SELECT o.id FROM orders o".
 */
package system.sql;

import java.util.ArrayList;
import java.util.StringJoiner;

import system.db.DbConf.DbType;

/**
 * Renders "SELECT columns FROM tables" from the elements added, in the order added.
 */
public class SqlQuery {

    private final DbType dbType;
    private final ArrayList<SqlElement> elements = new ArrayList<>();

    public SqlQuery(DbType dbType) {
        this.dbType = dbType;
    }

    public void add(SqlElement element) {
        elements.add(element);
    }

    public String getQuery() {
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner tables = new StringJoiner(", ");
        for (SqlElement e : elements) {
            (e instanceof Table ? tables : columns).add(e.toString());
        }
        return "SELECT " + columns + " FROM " + tables;
    }
}
