/*
 * Builds a GET URL by appending URL-encoded query parameters to a base URL, and can hand any URL
 * to xdg-open.
 */
package system.tools;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A URL with its query parameters.
 */
public class TUrl {

    private final StringBuilder url;
    private char separator = '?';

    public TUrl(String baseUrl) {
        // The base URL is taken as given, without encoding.
        url = new StringBuilder(baseUrl);
    }

    public void addParameter(String name) {
        url.append(separator).append(URLEncoder.encode(name, StandardCharsets.UTF_8));
        // The first parameter is prefixed with ?, each later one with &. For example, base plus
        // a=1 plus b gives base?a=1&b.
        separator = '&';
    }

    public void addParameter(String name, String value) {
        addParameter(name);
        // A null value yields "name=" with nothing after the equals sign.
        url.append('=').append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public String getUrlStringGET() {
        return url.toString();
    }

    /**
     * Hands the URL to the desktop's browser.
     */
    public static boolean openInBrowser(String url) {
        try {
            // Only the start of the process is checked. inheritIO sends its output to this
            // program's console.
            new ProcessBuilder("xdg-open", url).inheritIO().start();
            return true;
        } catch (Exception e) {
            TMsg.error(null, null, "Browser kann nicht geöffnet werden", url + "\n" + e);
            return false;
        }
    }
}
