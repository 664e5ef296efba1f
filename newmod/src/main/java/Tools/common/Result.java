package Tools.common;

/**
 * The outcome of an action: success, or failed with its message.
 */
public final class Result {

    private boolean success = true;
    private String message;

    /**
     * Marks the result failed with the message and returns it.
     */
    public Result error(String text) {
        success = false;
        message = text;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
