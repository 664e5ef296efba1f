/*
 * Opens a report template as an OpenDocument, turning any failure into a printed message and a
 * null result.
 */
package ui.report.template;

import java.nio.file.Path;

import ui.report.document.OpenDocument;

public class TemplateLoader {

    /**
     * null when the template is missing or unreadable.
     */
    public static OpenDocument load(Path template) {
        try {
            return new OpenDocument(template);
        } catch (Exception e) {
            System.err.println("Vorlage nicht lesbar: " + template + ": " + e);
            return null;
        }
    }
}
