/*
 * Gathers errors, warnings and infos in three lists that callers fill through the add methods and
 * read either as booleans or as newline-joined text. A String argument becomes an item with no
 * title, so only its text shows.
 */
package system.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors, warnings and infos of an operation. T is the type of an optional result.
 */
public class Status<T> {

    /**
     * Public, so callers can also read the lists directly, e.g. errors.size().
     */
    public final List<StatusItem> errors = new ArrayList<>();
    public final List<StatusItem> warnings = new ArrayList<>();
    public final List<StatusItem> infos = new ArrayList<>();

    public void addError(String text) {
        addError(new StatusItem(null, text));
    }

    public void addError(StatusItem item) {
        errors.add(item);
    }

    public void addWarning(String text) {
        addWarning(new StatusItem(null, text));
    }

    public void addWarning(StatusItem item) {
        warnings.add(item);
    }

    public void addInfo(String text) {
        infos.add(new StatusItem(null, text));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasNoErrors() {
        return errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public String getErrorString() {
        return toString(errors);
    }

    public String getWarningString() {
        return toString(warnings);
    }

    public String getInfoString() {
        return toString(infos);
    }

    /**
     * Joins the items with newlines, e.g. the infos '100 Orders erhalten' and '51 Orders erhalten'
     * give '100 Orders erhalten\n51 Orders erhalten'; no items give an empty string.
     */
    private static String toString(List<StatusItem> items) {
        StringBuilder b = new StringBuilder();
        for (StatusItem item : items) {
            b.append(b.length() > 0 ? "\n" : "").append(item);
        }
        return b.toString();
    }
}
