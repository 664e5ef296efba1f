/*
 * Describes the result of a database action as OK, NO_ACTION or ERROR with an optional error text;
 * only ERROR counts in hasError().
 */
package system.db;

/**
 * The outcome of a database action.
 */
public class ConStatus {

    public enum Status {
        OK, NO_ACTION, ERROR
    }

    private final Status status;
    private final String error;

    public ConStatus(Status status) {
        this(status, null);
    }

    public ConStatus(Status status, String error) {
        this.status = status;
        this.error = error;
    }

    public boolean hasError() {
        return status == Status.ERROR;
    }

    public String getError() {
        return error;
    }
}
