package Control.database;

/**
 * The outcome of RecordSaver.save: success and the record's id.
 */
public class SaveResult {

    private final boolean success;
    private final int generatedId;

    public SaveResult(boolean success, int generatedId) {
        this.success = success;
        this.generatedId = generatedId;
    }

    public boolean isSuccess() {
        return success;
    }

    public int generatedId() {
        return generatedId;
    }
}
