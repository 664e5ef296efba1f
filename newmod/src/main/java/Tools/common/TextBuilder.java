package Tools.common;

import system.tools.TString;

/**
 * Builds a plain text line by line.
 */
public final class TextBuilder {

    private final StringBuilder b = new StringBuilder();

    /**
     * Appends label, value and suffix; an empty value appends nothing.
     */
    public void appendField(String label, String value, String suffix) {
        if (TString.isSet(value)) {
            b.append(label).append(value).append(suffix == null ? "" : suffix);
        }
    }

    public void appendLine(String line) {
        b.append(line).append('\n');
    }

    @Override
    public String toString() {
        return b.toString();
    }
}
