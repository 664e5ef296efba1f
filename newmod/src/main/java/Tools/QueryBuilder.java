package Tools;

import java.util.ArrayList;
import java.util.List;

import system.tools.TDatabase;

/**
 * Builds the SQL text of a SELECT on one table: conditions joined with AND, values written as SQL
 * literals (texts quoted and escaped). A condition's boolean "not" negates it.
 */
public class QueryBuilder {

    private final String table;
    private final ArrayList<String> conditions = new ArrayList<>();
    private int limit;

    public QueryBuilder(String table) {
        this.table = table;
    }

    /**
     * Starts anew: no conditions, no limit.
     */
    public void begin() {
        conditions.clear();
        limit = 0;
    }

    public void where(String column, String operator, Object value) {
        conditions.add(column + " " + operator + " " + literal(value));
    }

    public void whereRaw(String sql, boolean not) {
        conditions.add(not ? "NOT (" + sql + ")" : sql);
    }

    /**
     * column IN the values, or NOT IN with not; an empty or null list leaves out nothing, or
     * matches nothing without not.
     */
    public void whereList(String column, List<?> values, boolean not) {
        if (values == null || values.isEmpty()) {
            if (!not) {
                conditions.add("1 = 0");
            }
            return;
        }
        ArrayList<String> literals = new ArrayList<>();
        for (Object v : values) {
            literals.add(literal(v));
        }
        conditions.add(column + (not ? " NOT IN (" : " IN (") + String.join(", ", literals) + ")");
    }

    public void whereIn(String column, List<?> values, boolean not) {
        whereList(column, values, not);
    }

    public void limit(int rows) {
        limit = rows;
    }

    public String build() {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (limit > 0) {
            sql.append("FIRST ").append(limit).append(' ');
        }
        sql.append("* FROM ").append(table);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        return sql.toString();
    }

    public String toSql() {
        return build();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        return value instanceof Number ? value.toString() : "'" + TDatabase.escape(value.toString()) + "'";
    }
}
