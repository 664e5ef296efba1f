package ui.report.document;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Tools.util.ProcessLauncher;
import app.ixdezo.IxdeZoGlobal;
import system.global.Global;

/**
 * An OpenDocument text made from a template, its user fields filled in; LibreOffice (soffice)
 * makes the PDF.
 */
public class OpenDocument {

    private final Path template;
    private String content;

    public OpenDocument(Path template) throws IOException {
        this.template = template;
        try (FileSystem zip = FileSystems.newFileSystem(template)) {
            content = Files.readString(zip.getPath("content.xml"));
        }
    }

    /**
     * Sets the value of the user field (text:user-field-decl) of that name.
     */
    public void setField(String name, String value) {
        String attr = Matcher.quoteReplacement("office:string-value=\"" + value.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"");
        Matcher m = Pattern.compile("<text:user-field-decl [^>]*text:name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(content);
        content = m.replaceAll(r -> Matcher.quoteReplacement(r.group().replaceFirst("office:string-value=\"[^\"]*\"", attr)));
    }

    /**
     * Writes the filled document as the PDF "name.pdf" into the directory (null: the print folder)
     * and returns it; preview opens it for viewing. Nothing is printed here, whatever
     * printerDirectly says: the caller prints the returned file. Throws when no PDF comes out.
     */
    public File export(String name, boolean preview, boolean printerDirectly, File directory) {
        Path dir = directory != null ? directory.toPath() : ((IxdeZoGlobal) Global.get()).getPrintTempPath(null);
        File pdf = dir.resolve(name + ".pdf").toFile();
        try {
            Files.createDirectories(dir);
            Path odt = dir.resolve(name + ".odt");
            Files.copy(template, odt, StandardCopyOption.REPLACE_EXISTING);
            try (FileSystem zip = FileSystems.newFileSystem(odt)) {
                Files.writeString(zip.getPath("content.xml"), content);
            }
            pdf.delete();
            // an own profile, so an open LibreOffice of the user does not take over the job
            String profile = Path.of(System.getProperty("java.io.tmpdir"), "newmod-soffice").toUri().toString();
            ProcessLauncher.run("soffice -env:UserInstallation=" + profile + " --headless --convert-to pdf --outdir \""
                    + dir + "\" \"" + odt + "\"", null, true, false, false);
            Files.delete(odt);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!pdf.isFile()) {
            throw new IllegalStateException("PDF konnte nicht erstellt werden: " + pdf);
        }
        if (preview) {
            ProcessLauncher.run("xdg-open \"" + pdf + "\"", null, false, false, false);
        }
        return pdf;
    }
}
