package system.tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import system.status.Status;
import system.status.StatusItem;

public class TFiles {

    /**
     * Reads the whole file (UTF-8 when charset is null); null with the error in st.
     */
    public static String readTextFile(Path path, Charset charset, Status st) {
        try {
            return Files.readString(path, charset == null ? StandardCharsets.UTF_8 : charset);
        } catch (Exception e) {
            st.addError(new StatusItem(null, "Datei kann nicht gelesen werden", String.valueOf(path), e));
            return null;
        }
    }
}
