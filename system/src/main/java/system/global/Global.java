/*
 * Holds the one program object in a static field set by the subclass's constructor, plus paths
 * taken from the JVM and the main window.
 */
package system.global;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.stage.Window;

/**
 * The program-wide object. The program creates its one subclass at its start; get() returns it.
 */
public abstract class Global {

    private static Global instance;
    private Window mainWindow;

    protected Global() {
        // The most recently constructed subclass is what get() returns; before any, get() is null.
        instance = this;
    }

    public static Global get() {
        return instance;
    }

    public abstract String getVersion();

    public abstract boolean isDebug();

    protected abstract String getWindowIconString();

    public abstract Path getLogFilePath();

    public abstract Class getPropertyDbConf();

    public Path getWorkingDir() {
        // The absolute form of the empty path, i.e. the JVM's current directory.
        return Paths.get("").toAbsolutePath();
    }

    public Path getUserHomePath() {
        return Paths.get(System.getProperty("user.home"));
    }

    public void setMainWindow(Window mainWindow) {
        this.mainWindow = mainWindow;
    }
}
