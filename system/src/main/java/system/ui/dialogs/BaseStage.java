package system.ui.dialogs;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A window of the program with its title and size.
 */
public abstract class BaseStage extends Stage {

    public enum StageSize {
        maximized
    }

    /**
     * null: the window takes the size of its content.
     */
    protected abstract StageSize getStageSize();

    protected abstract String getWindowTitle();

    public void setOwner(Window owner) {
        initOwner(owner);
    }
}
