/*
 * Holds the parts of one message, which toString joins into its text.
 */
package system.status;

/**
 * One message of a Status: a title, its text, an optional detail and the exception behind it.
 */
public class StatusItem {

    public final String title;
    public final String text;
    public final String detail;
    public final Exception exception;

    public StatusItem(String title, String text) {
        this(title, text, null, null);
    }

    public StatusItem(String title, String text, String detail, Exception exception) {
        this.title = title;
        this.text = text;
        this.detail = detail;
        this.exception = exception;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Skips null and empty parts and puts a newline between the rest, in this order; e.g.
        // (null, "x") gives "x", and an exception shows as its toString.
        for (Object part : new Object[] { title, text, detail, exception }) {
            if (part != null && !part.toString().isEmpty()) {
                b.append(b.length() > 0 ? "\n" : "").append(part);
            }
        }
        return b.toString();
    }
}
