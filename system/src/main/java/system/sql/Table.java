/*
 * Renders a FROM table as name, a space and kuerzel, or name alone when kuerzel is null.
 */
package system.sql;

public class Table extends SqlElement {

    public Table(String name, String kuerzel) {
        super(name, kuerzel);
    }

    @Override
    public String toString() {
        return kuerzel == null ? name : name + " " + kuerzel;
    }
}
