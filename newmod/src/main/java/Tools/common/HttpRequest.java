package Tools.common;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.StringJoiner;

import Control.Settings;

/**
 * A form posted to the vendor's update server. The setting UpdateServer, when set, takes the place
 * of the server address that the code names.
 */
public final class HttpRequest {

    private final String url;
    private final StringJoiner form = new StringJoiner("&");

    public HttpRequest(String url) {
        String server = Settings.get("UpdateServer");
        this.url = server == null ? url : url.replaceFirst("^\\w+://[^/]+", server);
    }

    public void param(String name, String value) {
        form.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + (value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8)));
    }

    private byte[] post() {
        try {
            java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(BodyPublishers.ofString(form.toString())).build();
            byte[] body = HttpClient.newHttpClient().send(request, BodyHandlers.ofByteArray()).body();
            return body.length == 0 ? null : body;
        } catch (Exception e) {
            System.err.println(url + ": " + e);
            return null;
        }
    }

    /**
     * Posts the form; the answer's text, or null without an answer.
     */
    public String submit() {
        byte[] body = post();
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public String send() {
        return submit();
    }

    /**
     * Posts the form and stores the answer as a file; its path, or null without an answer.
     */
    public String download() {
        byte[] body = post();
        try {
            return body == null ? null : Files.write(Files.createTempFile("download", ".pdf"), body).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
