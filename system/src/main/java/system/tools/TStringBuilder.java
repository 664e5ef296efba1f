package system.tools;

public class TStringBuilder {

    private final StringBuilder b = new StringBuilder();

    /**
     * Appends "label value" as a line of its own.
     */
    public void addLn(String label, String value) {
        add(label + (label.endsWith(" ") ? "" : " ") + (value == null ? "" : value) + "\n");
    }

    public void add(String s) {
        b.append(s);
    }

    @Override
    public String toString() {
        return b.toString();
    }
}
