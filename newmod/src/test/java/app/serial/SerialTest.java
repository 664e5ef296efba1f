/*
 * Database tests of Serial that run in a fixed order on one shared serials table. Test 1 creates
 * the serials that tests 2 and 3 print, find and assign, so those cannot pass alone. Background
 * jobs are started as futures and joined only after their dialog flow, so their own exceptions
 * surface at the get call. Test 2 also edits printing settings in memory and restores them.
 */
package app.serial;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Control.Settings;
import app.ixdezo.IxdeZoGlobal;
import system.global.Global;
import system.test.Fx;
import testutil.Db;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialTest {

    /**
     * The printer output folder; the printing tests check for license PDFs here and delete them.
     */
    static final Path PRINTER = Path.of(System.getProperty("user.home"), "print-standin", "PDF-Drucker");

    @BeforeAll
    static void init() {
        if (Global.get() == null) {
            new IxdeZoGlobal();
        }
        Fx.run(() -> null);
        // The table starts empty, so every count below is exact.
        Db.sql("DELETE FROM serials");
    }

    static int count(String where) {
        // where is spliced into the SQL text; the count comes back as some Number and is narrowed
        // with intValue.
        return ((Number) Db.value("SELECT COUNT(*) AS v FROM serials WHERE " + where)).intValue();
    }

    static Future<Object> topUp() {
        return Fx.background(() -> { Serial.topUpSerials(); return null; });
    }

    @Test
    @Order(1)
    void topUpSerials() throws Exception {
        Future<Object> job = topUp();
        String asked = Fx.click("Serials erstellen:", "OK");
        // (?s) lets the dots span lines; the prompt must list CRM version 5 with 3 serials to
        // create and Collector version 3 with 2.
        assertTrue(asked.matches("(?s).*CRM - Version 5 +3\nCollector - Version 3 +2\n.*"), asked);
        Fx.click("Erstellung neuer Serials abgeschlossen.", "OK");
        job.get();
        // The 3 rows of program Mailer match the "CRM - Version 5" line of the prompt, and the 2
        // Collector rows match the other line.
        assertEquals(3, count("PROGRAM = 'Mailer' AND VERSION = 5 AND STATUS = 0 AND ID > 58000"));
        assertEquals(2, count("PROGRAM = 'Collector' AND VERSION = 3"));
        for (Object o : Serial.findFreeSerials(9, "Mailer", 5, null)) {
            String serial = ((Serial) o).serial;
            assertTrue(serial.matches("[1-9A-NP-Z]{12}X[0-9A-F]{3}"), serial);
        }

        // Nothing is missing now, so the second run only reports that no serials need creating.
        job = topUp();
        Fx.click("Es müssen keine neuen Serials erstellt werden.", "OK");
        job.get();

        // With the Collector rows gone, only Collector is asked for again, and cancelling creates
        // none.
        Db.sql("DELETE FROM serials WHERE PROGRAM = 'Collector'");
        job = topUp();
        assertFalse(Fx.click("Serials erstellen:", "Abbrechen").contains("CRM"));
        job.get();
        assertEquals(0, count("PROGRAM = 'Collector'"));

        // The shipped CSV is replaced by a single line so that topping up fails with the exception
        // dialog, and it is written back in finally even if the run throws.
        Path csv = Path.of("data/SerialGenerator.csv");
        String shipped = Files.readString(csv);
        try {
            Files.writeString(csv, "Mailer,CRM,5\n");
            job = topUp();
            Fx.click("Exception beim Auffüllen", "OK");
            job.get();
        } finally {
            Files.writeString(csv, shipped);
        }
        // Only the 3 Mailer serials from the first run remain.
        assertEquals(3, count("1 = 1"));
    }

    static String pdfText(Path pdf) throws Exception {
        // pdftotext writes the text to standard output when the output name is "-".
        return new String(new ProcessBuilder("pdftotext", pdf.toString(), "-").start().getInputStream().readAllBytes());
    }

    @Test
    @Order(2)
    void printLicenses() throws Exception {
        // Raw ArrayList, because findFreeSerials returns one.
        ArrayList list = Serial.findFreeSerials(2, "Mailer", 5, null);
        Path out = ((IxdeZoGlobal) Global.get()).getPrintTempPath(null);
        // With the second argument true, the PDFs appear in the print folder and none reach the
        // printer folder; with false, they reach the printer folder, and the test removes them
        // there.
        assertTrue(Serial.printLicenses(list, true, false));
        for (Object o : list) {
            String name = "Lizenz " + ((Serial) o).getFormattedSerial() + ".pdf";
            String text = pdfText(out.resolve(name));
            assertTrue(text.contains("Produkt: CRM - Version 5") && text.contains("Serien-Nr.: " + ((Serial) o).getFormattedSerial()), text);
            assertFalse(Files.exists(PRINTER.resolve(name)));
        }
        assertTrue(Serial.printLicenses(list, false, false));
        for (Object o : list) {
            Files.delete(PRINTER.resolve("Lizenz " + ((Serial) o).getFormattedSerial() + ".pdf"));
        }

        // settings as a wrong settings file would give them
        Field field = Settings.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        ArrayList one = new ArrayList(List.of(list.get(0)));
        // Each row holds the key, the value to set and the start of the error message expected,
        // and printing must return false.
        for (String[] c : new String[][] {{"AdobeReader", "", "Adobe-Reader-Pfad unbekannt"},
                {"PDFdrucker", "", "Druckerbezeichnung fehlt"}, {"AdobeReader", "/nicht/da", "Adobe-Reader-Pfad falsch"}}) {
            String kept = settings.getProperty(c[0]);
            settings.setProperty(c[0], c[1]);
            try {
                Future<Boolean> job = Fx.background(() -> Serial.printLicenses(one, false, false));
                Fx.click(c[2], "OK");
                assertFalse(job.get());
            } finally {
                // The old value goes back even when the assertion fails, so the later cases and
                // tests see the original settings.
                settings.setProperty(c[0], kept);
            }
        }
        // None of the three broken settings left a license file in the printer folder.
        assertFalse(Files.exists(PRINTER.resolve("Lizenz " + ((Serial) one.get(0)).getFormattedSerial() + ".pdf")));
    }

    @Test
    @Order(3)
    void findAndAssign() {
        // An empty exclusion list behaves like none: 2 of the 3 free serials come back.
        ArrayList free = Serial.findFreeSerials(2, "Mailer", 5, new ArrayList());
        assertEquals(2, free.size());
        ArrayList<Integer> ids = new ArrayList<>();
        for (Object o : free) {
            ids.add(((Serial) o).id);
        }
        // With the first two IDs excluded, only the third of the 3 serials is left, although 5
        // were asked for.
        ArrayList rest = Serial.findFreeSerials(5, "Mailer", 5, ids);
        assertEquals(1, rest.size());
        assertFalse(ids.contains(((Serial) rest.get(0)).id));
        // A count of 0 or an empty program gives null rather than an empty list, while a program
        // name with a quote gives an empty list.
        assertNull(Serial.findFreeSerials(0, "Mailer", 5, null));
        assertNull(Serial.findFreeSerials(1, "", 5, null));
        assertTrue(Serial.findFreeSerials(1, "O'Neil", 5, null).isEmpty());

        Serial first = (Serial) free.get(0);
        // The lookup accepts the dashed form in lower case and still finds the same row.
        Serial found = Serial.findBySerial(Serial.formatSerial(first.serial).toLowerCase());
        assertEquals(first.id, found.id);
        assertEquals("Mailer", found.program);
        assertNull(Serial.findBySerial("ZZZZ-ZZZZ"));
        assertNull(Serial.findBySerial(""));
        assertNull(Serial.findBySerial(null));

        // The quote in the name must be stored as written; the SQL literal in the check doubles
        // it.
        Serial.markAssigned(free, "Kunde O'Brien");
        assertEquals(2, count("STATUS = 2 AND VERGABE = CURRENT_DATE AND NAME = 'Kunde O''Brien'"));
        assertEquals(3, count("1 = 1"));
        // After assigning two, the only free Mailer serial left is the one that was excluded
        // before.
        ArrayList left = Serial.findFreeSerials(5, "Mailer", 5, null);
        assertEquals(1, left.size());
        assertEquals(((Serial) rest.get(0)).id, ((Serial) left.get(0)).id);
        // The unformatted serial finds the row as well, even after assignment.
        assertEquals(first.id, Serial.findBySerial(first.serial).id);
    }

    @Test
    void formatSerial() {
        // 16 characters become four groups of four joined by dashes.
        assertEquals("ABCD-EFGH-JKLM-X4F2", Serial.formatSerial("ABCDEFGHJKLMX4F2"));
    }
}
