package Control;

import java.io.File;
import java.nio.file.Path;

import app.ixdezo.IxdeZoGlobal;
import system.global.Global;

/**
 * Paths and database access of the program, from its settings.
 */
public final class AppPaths {

    public static String getDbHost() {
        return Settings.get("DbHost");
    }

    public static String getDbName() {
        return Settings.get("DbName");
    }

    public static String getDbUser() {
        return Settings.get("DbUser");
    }

    public static String getDbPassword() {
        return Settings.get("DbPassword");
    }

    /**
     * The data folder in the working directory.
     */
    public static Path dataDirectory() {
        return Global.get().getWorkingDir().resolve("data");
    }

    /**
     * The path of the parts under the templates folder.
     */
    public static Path resolve(String... parts) {
        return ((IxdeZoGlobal) Global.get()).getTemplatePath(String.join(File.separator, parts));
    }
}
