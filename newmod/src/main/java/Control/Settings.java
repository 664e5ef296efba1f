/*
 * Loads settings.properties from the working directory as UTF-8 on the first get call, and answers
 * every later lookup from that same Properties object.
 */
package Control;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import system.tools.TString;

/**
 * The program's settings: settings.properties in the working directory, read once.
 */
public final class Settings {

    public static final String FILE_NAME = "settings.properties";
    private static Properties properties;

    /**
     * null when the key is missing or empty.
     */
    public static synchronized String get(String key) {
        if (properties == null) {
            // The object is assigned before loading, so a missing or unreadable file is not read
            // again: later calls see whatever was loaded, possibly nothing, and absent keys give
            // null.
            properties = new Properties();
            try (Reader reader = Files.newBufferedReader(Path.of(FILE_NAME), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (Exception e) {
                System.err.println("Einstellungen konnten nicht gelesen werden: " + e);
            }
        }
        String value = properties.getProperty(key);
        return TString.isEmpty(value) ? null : value.trim();
    }
}
