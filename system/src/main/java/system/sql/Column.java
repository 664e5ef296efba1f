/*
 * Renders a SELECT column as kuerzel.name, or name alone when kuerzel is null.
 */
package system.sql;

public class Column extends SqlElement {

    public Column(String kuerzel, String name) {
        super(name, kuerzel);
    }

    @Override
    public String toString() {
        return kuerzel == null ? name : kuerzel + "." + name;
    }
}
