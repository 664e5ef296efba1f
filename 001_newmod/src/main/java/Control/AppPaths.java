package Control;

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
}
