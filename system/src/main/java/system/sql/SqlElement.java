package system.sql;

/**
 * A part of a query: a column of the SELECT list or a table of the FROM list.
 */
public abstract class SqlElement {

    protected final String name;
    protected final String kuerzel;

    protected SqlElement(String name, String kuerzel) {
        this.name = name;
        this.kuerzel = kuerzel;
    }
}
