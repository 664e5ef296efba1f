/*
 * JUnit 5 tests for TSepa's direct-debit file. Payments are checked and completed as they are
 * added, and rejected ones are reported in the TSepa's own status under the payer's name.
 * createSepaFile writes only the accepted payments, and writes nothing when the creditor data is
 * invalid. The files go to a JUnit temporary directory.
 */
package system.sepa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.status.Status;
import system.test.TestGlobal;

class TSepaTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        TestGlobal.init();
    }

    /**
     * Creditor data that passes the checks; individual tests spoil single fields of it.
     */
    private static TSepa creditor() {
        TSepa sepa = new TSepa();
        sepa.AUFTRAGGEBER = "Beispiel GmbH";
        sepa.AUFTRAGGEBER_IBAN = "DE89 3704 0044 0532 0130 00";
        sepa.AUFTRAGGEBER_BIC = "COBADEFFXXX";
        sepa.AUFTRAGGEBER_IDENTIFIER = "DE98ZZZ09999999999";
        return sepa;
    }

    /**
     * A complete payment built from a bank code and an account. A null betrag leaves the amount
     * unset.
     */
    private static TSepa.SepaZahlung payment(TSepa sepa, String name, String betrag) {
        TSepa.SepaZahlung z = sepa.getNeueZahlung();
        z.name = name;
        z.blz = "37040044";
        z.konto = "532013000";
        z.betrag = betrag == null ? null : new BigDecimal(betrag);
        z.mandatsReferenz = "KD 4711";
        z.referenzEndToEnd = "RE-1";
        z.mandatDatumUnterschrieben = LocalDate.of(2020, 1, 2);
        z.verwendungszweck = "Beitrag";
        return z;
    }

    @Test
    void writesFileWithValidPaymentsOnly() throws Exception {
        TSepa sepa = creditor();
        TSepa.SepaZahlung ok = payment(sepa, "Müller", "10.5");
        assertTrue(sepa.addZahlung(ok, new Status()));
        // Adding fills iban and bic from the bank code and account, and turns the space in the
        // mandate reference into a hyphen.
        assertEquals("DE89370400440532013000", ok.iban);
        assertEquals("COBADEFFXXX", ok.bic);
        assertEquals("KD-4711", ok.mandatsReferenz);
        assertTrue(sepa.addZahlung(payment(sepa, "Meier", "2.25"), new Status()));
        assertFalse(sepa.addZahlung(payment(sepa, "Schulz", null), new Status()));
        TSepa.SepaZahlung badIban = payment(sepa, "Krause", "1");
        // The preset IBAN is the one checked, so its bad check digits make the add fail.
        badIban.iban = "DE88370400440532013000";
        assertFalse(sepa.addZahlung(badIban, new Status()));
        // The test reads the errors from sepa.getStatus(), where each rejected payment's block
        // starts with its payer's name.
        assertTrue(sepa.getStatus().getErrorString().contains("Fehler in Datensatz: Schulz\nBetrag fehlt oder ist ungültig"));
        assertTrue(sepa.getStatus().getErrorString().contains("Prüfziffern ungültig"));
        TSepa.SepaZahlung noRef = payment(sepa, "Lange", "1");
        noRef.referenzEndToEnd = null;
        noRef.mandatDatumUnterschrieben = null;
        assertFalse(sepa.addZahlung(noRef, new Status()));
        // All missing fields of one payment are listed in a single block, one line each.
        assertTrue(sepa.getStatus().getErrorString().contains("Fehler in Datensatz: Lange\nEnd-to-End-Referenz fehlt\nDatum der Mandatsunterschrift fehlt"));

        Path file = dir.resolve("sepa.xml");
        assertTrue(sepa.createSepaFile(file, new Status()));
        String xml = Files.readString(file);
        assertTrue(xml.contains("urn:iso:std:iso:20022:tech:xsd:pain.008.001.02"));
        // There are two accepted payments, so NbOfTxs with 2 appears twice (split gives one more
        // piece than there are matches). The control sum is 10.5 + 2.25 = 12.75.
        assertEquals(2, xml.split("<NbOfTxs>2</NbOfTxs>").length - 1);
        assertTrue(xml.contains("<CtrlSum>12.75</CtrlSum>"));
        // The umlaut in Müller is written as ue in the file.
        assertTrue(xml.contains("<Nm>Mueller</Nm>"));
    }

    @Test
    void writesForeignIbanWhole() throws Exception {
        TSepa sepa = creditor();
        TSepa.SepaZahlung z = payment(sepa, "Dupont", "3");
        // The foreign IBAN is given with spaces and written whole without them.
        z.iban = "FR76 3000 6000 0112 3456 7890 189";
        z.bic = "AGRIFRPPXXX";
        // If the add fails, the status error text becomes the assertion message.
        assertTrue(sepa.addZahlung(z, new Status()), sepa.getStatus().getErrorString());
        Path file = dir.resolve("fr.xml");
        assertTrue(sepa.createSepaFile(file, new Status()));
        assertTrue(Files.readString(file).contains("<IBAN>FR7630006000011234567890189</IBAN>"));
    }

    @Test
    void refusesFileWithBadCreditor() {
        TSepa sepa = creditor();
        sepa.AUFTRAGGEBER = " ";
        sepa.AUFTRAGGEBER_IBAN = "DE89";
        sepa.AUFTRAGGEBER_BIC = null;
        sepa.AUFTRAGGEBER_IDENTIFIER = "D98ZZZ";
        Status st = new Status();
        Path file = dir.resolve("x.xml");
        assertFalse(sepa.createSepaFile(file, st));
        // Every creditor fault is reported in one pass in a fixed order, and no file is created.
        assertEquals("Name fehlt\nIBAN hat ungültige Länge\nBIC fehlt\nAuftraggeber-Identifikation ist ungültig", st.getErrorString());
        assertFalse(Files.exists(file));
    }
}
