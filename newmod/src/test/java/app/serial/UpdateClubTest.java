/*
 * Tests UpdateClub against a local update server script and a GreenMail SMTP server. The script is
 * started with python3 on port 8082 and writes into a temporary directory. It runs once for the
 * class and is replaced by a fresh process when a test stops it. Orders and invoices pass through
 * files in that directory, which the tests read and write directly. The updateclub and serials
 * tables are emptied first, so database checks see only rows made here.
 */
package app.serial;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import Tools.common.Result;
import app.ixdezo.IxdeZoGlobal;
import core.common.util.ApiCalls;
import jakarta.mail.internet.MimeMessage;
import system.global.Global;
import system.test.Fx;
import testutil.Db;

/**
 * UpdateClub with the update-server stand-in of stubs/ and a GreenMail SMTP server, both on the
 * ports of the settings.
 */
class UpdateClubTest {

    @TempDir
    static Path dir;
    static Process standin;
    /**
     * GreenMail's test SMTP setup; the server object is created here and started in start.
     */
    static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);

    @BeforeAll
    static void start() throws Exception {
        if (Global.get() == null) {
            new IxdeZoGlobal();
        }
        // Both tables start empty so that IDs and counts come only from these tests.
        Db.sql("DELETE FROM updateclub");
        Db.sql("DELETE FROM serials");
        smtp.start();
        startStandin();
    }

    static void startStandin() throws Exception {
        standin = new ProcessBuilder("python3", "../stubs/update_standin.py", "--port", "8082", "--dir", dir.toString()).start();
        // readLine blocks until the script prints its first line, which must report that it is
        // listening, so no request is sent before the port is open.
        assertTrue(new BufferedReader(new InputStreamReader(standin.getInputStream())).readLine().contains("listening"));
    }

    @AfterAll
    static void stop() {
        standin.destroy();
        smtp.stop();
    }

    static UpdateClub member() {
        UpdateClub m = new UpdateClub();
        // Names are given with HTML entities; saveFindDelete expects them read back decoded, as
        // Müller and Beispiel & Söhne.
        m.lastName = "M&uuml;ller";
        m.firstName = "Anna";
        m.company = "Beispiel &amp; S&ouml;hne";
        m.street = "Hauptstraße 1";
        m.zip = "50674";
        m.city = "Köln";
        m.email = "anna@example.de";
        m.phone = "0221 123456";
        m.iban = "DE89370400440532013000";
        m.bic = "COBADEFFXXX";
        m.serial = "ABCDEFGHIJKLX123";
        m.program = "Mailer";
        // Months count from 1 here: the expiry later formats as 31.03.2027.
        m.expiryDate = ApiCalls.createDate(2027, 3, 31);
        m.registeredDate = ApiCalls.createDate(2026, 3, 1);
        return m;
    }

    @Test
    void validate() {
        UpdateClub m = member();
        assertFalse(m.validate(false).hasErrors());
        // Changing only the check digits from 89 to 88 must produce exactly the check-digit error.
        m.iban = "DE88370400440532013000";
        assertEquals("IBAN ist fehlerhaft (Prüfziffern ungültig)", m.validate(false).getErrorString());
        m.lastName = m.company = m.zip = m.phone = null;
        m.email = "anna@";
        m.bic = "COBADEF";
        // With several faults, the messages come in a fixed order, one per line.
        assertEquals("Name oder Firmenname fehlt\nRechnungsadresse ist nicht vollständig\nE-Mail-Adresse ist fehlerhaft\n"
                + "Lastschrift erfordert Ihre gültige Telefon-Nr. zur Verifizierung\nungültige Länge der BIC", m.validate(false).getErrorString());
        // validate(true) leaves out the phone requirement for direct debit.
        assertFalse(m.validate(true).getErrorString().contains("Telefon"));
        // With noDebit set, the BIC and phone messages disappear, and a missing e-mail gives
        // "fehlt" instead of the format error.
        m.noDebit = 1;
        m.email = null;
        assertEquals("Name oder Firmenname fehlt\nRechnungsadresse ist nicht vollständig\nE-Mail-Adresse fehlt", m.validate(false).getErrorString());
    }

    @Test
    void sendOfferAndRegister() throws Exception {
        UpdateClub m = member();
        m.offerId = "17";
        m.availability = "vormittags";
        m.remarks = "Bitte Rechnung";
        // The script appends the order to orders.jsonl, which must carry the asserted serial and
        // the offer ID 17.
        assertTrue(m.sendOffer());
        String order = Files.readString(dir.resolve("orders.jsonl"));
        assertTrue(order.contains("\"serial\": \"NEWMD7Q26ABCX336\"") && order.contains("\"id_angebote\": \"17\""), order);
        // sendOffer rewrites remarks into three lines: phone, availability and the original text.
        assertEquals("Tel: 0221 123456\nerreichbar: vormittags\nSonstiges: Bitte Rechnung", m.remarks);

        UpdateClub bad = member();
        bad.email = null;
        // Incomplete data is rejected before any request, so the script records no registration.
        assertEquals("Registrierungsdaten unvollständig / fehlerhaft", bad.register().getMessage());
        assertFalse(Files.exists(dir.resolve("registered.txt")));
        Result ok = m.register();
        assertTrue(ok.isSuccess(), ok.getMessage());
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        // A successful registration moves the expiry to one month from today.
        assertEquals(ApiCalls.formatDate(month), ApiCalls.formatDate(m.expiryDate));
        assertEquals("bereits angemeldet", m.register().getMessage());
        standin.destroy();
        standin.waitFor();
        // waitFor makes sure the script has ended before the call, and the script is restarted at
        // once for the other tests.
        assertEquals("keine Antwort vom Server erhalten", m.register().getMessage());
        startStandin();
    }

    @Test
    void saveFindDelete() {
        UpdateClub m = member();
        assertTrue(m.save());
        // The first save assigns dbId; the second save of the same object updates that row, as the
        // reloaded city shows.
        assertTrue(m.dbId > 0);
        m.city = "Bonn";
        assertTrue(m.save());
        UpdateClub second = member();
        second.serial = "OTHER";
        second.save();
        // A serials row with the member's serial lets findBySerial and getMatches link the two.
        Db.sql("INSERT INTO serials (SERIAL, PROGRAM, VERSION) VALUES (?, 'Mailer', 5)", m.serial);

        UpdateClub found = UpdateClub.findById(m.dbId);
        assertEquals("Bonn", found.city);
        assertEquals("Müller", found.lastName);
        // toString gives "company / last name, first name", with the entities decoded.
        assertEquals("Beispiel & Söhne / Müller, Anna", found.toString());
        assertEquals("Mailer", UpdateClub.findBySerial(m.serial).program);
        assertEquals(2, UpdateClub.findByIds(new ArrayList<>(List.of(m.dbId, second.dbId)), null).size());
        Serial serial = Serial.findBySerial(m.serial);
        // Only the first member shares this serial; the second was saved with another.
        assertEquals(1, serial.getMatches().size());
        // The report shows the program's display name and both dates in day.month.year form.
        assertTrue(found.buildReport().matches("(?s)Beispiel & Söhne / Müller, Anna\n.*IBAN +DE89370400440532013000\n.*-{5,}\n"
                + "Programm +Termin-/Kontaktverwaltung\nAngemeldet +01.03.2026\nAblauf +31.03.2027\n"), found.buildReport());

        UpdateClub.deleteById(second.dbId);
        assertNull(UpdateClub.findById(second.dbId));
        found.blocked = 2;
        // blocked = 2 prefixes the name with [GEKÜNDIGT].
        assertTrue(found.toString().startsWith("[GEKÜNDIGT] "));
        assertEquals(4, UpdateClub.statusOptions().size());
        assertEquals("SEPA-Lastschrift in Bearbeitung", UpdateClub.statusText(2));
    }

    static Future<Boolean> block(UpdateClub m, String when, String why) {
        // blockMembership first asks when to block and then asks for a reason; why is null when
        // the first answer ends the flow, so no reason dialog is expected.
        Future<Boolean> job = Fx.background(m::blockMembership);
        Fx.click("Mitglied ab sofort sperren", when);
        if (why != null) {
            Fx.click("Grund für Sperrung", why);
        }
        return job;
    }

    @Test
    void blockMembership() throws Exception {
        UpdateClub m = member();
        m.save();
        // Cancelling at either dialog returns false and leaves GESPERRT at 0.
        assertFalse(block(m, "Abbrechen", null).get());
        assertFalse(block(m, "Auslaufen", "Abbrechen").get());
        assertEquals(0, ((Number) Db.value("SELECT GESPERRT AS v FROM updateclub WHERE ID = ?", m.dbId)).intValue());

        // Blocking at expiry keeps the expiry date and sets GESPERRT to 1.
        assertTrue(block(m, "Auslaufen", "Sperrung").get());
        assertEquals("31.03.2027", ApiCalls.formatDate(m.expiryDate));
        assertEquals(1, ((Number) Db.value("SELECT GESPERRT AS v FROM updateclub WHERE ID = ?", m.dbId)).intValue());

        // Blocking at once sets GESPERRT to 2 and writes the termination remark with today's date.
        assertTrue(block(m, "Ab sofort", "Hat gekündigt").get());
        String today = ApiCalls.formatDate(Calendar.getInstance());
        assertEquals(2, ((Number) Db.value("SELECT GESPERRT AS v FROM updateclub WHERE ID = ?", m.dbId)).intValue());
        assertEquals("Kündigung durch Kunde am " + today, Db.value("SELECT BEMERKUNGEN AS v FROM updateclub WHERE ID = ?", m.dbId));
        // One mail after both blocks shows that only the immediate block sends one.
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        String body = mails[0].getContent().toString();
        assertTrue(mails[0].getContentType().startsWith("text/html"));
        // The mail shows the serial in dashed groups, today as the end date, the member number and
        // the registration date.
        assertTrue(body.contains("Serien-Nr.: ABCD-EFGH-IJKL-X123<br>") && body.contains("endet am " + today)
                && body.contains("Mitglieds-Nr.: " + m.dbId) && body.contains("angemeldet am 01.03.2026"), body);
        assertEquals("anna@example.de", mails[0].getAllRecipients()[0].toString());
    }

    @Test
    void downloadInvoice() throws Exception {
        UpdateClub m = member();
        // The script serves invoices from the invoices folder under the member's serial.
        Files.writeString(dir.resolve("invoices/" + m.serial + ".pdf"), "%PDF-1.4 Rechnung");
        m.invoiceDate = ApiCalls.createDate(2014, 2, 1);
        assertEquals("%PDF-1.4 Rechnung", Files.readString(Path.of(m.downloadInvoice(false))));
        // One day earlier, on 31 January 2014, no invoice is downloaded, and neither is one
        // without an invoice date.
        m.invoiceDate = ApiCalls.createDate(2014, 1, 31);
        assertNull(m.downloadInvoice(false));
        m.invoiceDate = null;
        assertNull(m.downloadInvoice(false));
    }
}
