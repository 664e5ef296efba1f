package Tools.common;

import java.util.ArrayList;

/**
 * A plain-text report: a title, then one line a row with the values lined up in a column.
 */
public class ReportBuilder {

    private final int gap;
    private final ArrayList<String[]> rows = new ArrayList<>();
    private String title;

    /**
     * gap: the spaces between the longest label and its value.
     */
    public ReportBuilder(int gap) {
        this.gap = gap;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void heading(String title) {
        setTitle(title);
    }

    public void row(String label, Object value) {
        addRow(label, value);
    }

    /**
     * A dividing line between rows.
     */
    public void separator() {
        rows.add(null);
    }

    public void addRow(String label, Object value) {
        rows.add(new String[] {String.valueOf(label), value == null ? "" : value.toString()});
    }

    public String build() {
        int width = gap;
        for (String[] r : rows) {
            width = r == null ? width : Math.max(width, r[0].length() + gap);
        }
        StringBuilder b = new StringBuilder(title == null ? "" : title + "\n\n");
        for (String[] r : rows) {
            if (r == null) {
                b.append("-".repeat(width + 10)).append('\n');
                continue;
            }
            b.append(r[0]).append(" ".repeat(width - r[0].length())).append(r[1]).append('\n');
        }
        return b.toString();
    }
}
