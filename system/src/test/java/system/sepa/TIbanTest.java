/*
 * JUnit 5 tests for TIban. They cover building a German IBAN from a bank code and an account,
 * looking up a BIC by bank code, and the exact error or warning text for bad IBANs and BICs.
 * TestGlobal.init runs once before all the tests.
 */
package system.sepa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import system.status.Status;
import system.test.TestGlobal;

class TIbanTest {

    @BeforeAll
    static void init() {
        TestGlobal.init();
    }

    @Test
    void getIbanBuildsGermanIban() {
        // Bank code 37040044 and account 532013000, padded to ten digits as 0532013000, give check
        // digits 89.
        assertEquals("DE89370400440532013000", TIban.getIban("DE", "37040044", "532013000"));
        // A lower-case country code and spaces in the inputs are accepted.
        assertEquals("DE89370400440532013000", TIban.getIban("de", "3704 0044", "5320 13000"));
        // A letter in the bank code, a seven-digit bank code or an empty account each give null.
        assertNull(TIban.getIban("DE", "3704004A", "532013000"));
        assertNull(TIban.getIban("DE", "3704004", "532013000"));
        assertNull(TIban.getIban("DE", "37040044", ""));
    }

    @Test
    void getBicReadsDirectory() {
        // Spaces in the bank code are ignored; an unknown or empty code gives null.
        assertEquals("COBADEFFXXX", TIban.getBic("370 400 44"));
        assertNull(TIban.getBic("99999999"));
        assertNull(TIban.getBic(""));
    }

    /**
     * Asserts that the IBAN is rejected and returns the error text. Each call uses a fresh Status,
     * so only that IBAN's errors appear.
     */
    private static String ibanError(String iban) {
        Status st = new Status();
        assertFalse(TIban.checkIban(iban, st));
        return st.getErrorString();
    }

    @Test
    void checkIbanNamesEachFault() {
        Status st = new Status();
        // Lower case and spaces are accepted, and a British IBAN passes with its own length.
        assertTrue(TIban.checkIban("de89 3704 0044 0532 0130 00", st));
        assertTrue(TIban.checkIban("GB29NWBK60161331926819", st));
        assertEquals("IBAN fehlt", ibanError(" "));
        // Length checks: 12 characters is too short and 33 too long, while 23 characters passes
        // those checks but fails the German length of 22.
        assertEquals("IBAN ist zu kurz", ibanError("DE8937040044"));
        assertEquals("IBAN ist zu lang", ibanError("DE8937040044053201300012345678901"));
        assertEquals("ungültige Länge der IBAN (22 Stellen in Deutschland)", ibanError("DE893704004405320130001"));
        // Only the check digits differ from the valid IBAN, 88 instead of 89.
        assertEquals("IBAN ist fehlerhaft (Prüfziffern ungültig)", ibanError("DE88370400440532013000"));
    }

    @Test
    void checkBicWarnsOnlyForUnknownGermanBic() {
        Status st = new Status();
        assertTrue(TIban.checkBic("COBADEFF", st));
        assertFalse(st.hasWarnings());
        // st is shared, so after the foreign BIC the warning text is still the single message from
        // the unknown German BIC.
        assertTrue(TIban.checkBic("ABCDDEFFXXX", st));
        assertEquals("BIC ist nicht im BIC-Verzeichnis enthalten", st.getWarningString());
        assertTrue(TIban.checkBic("NWBKGB2L", st));
        assertEquals("BIC ist nicht im BIC-Verzeichnis enthalten", st.getWarningString());

        // A fresh Status for each case makes each error text stand alone. Seven characters fails
        // on length, and null is reported as missing.
        st = new Status();
        assertFalse(TIban.checkBic("COBADEF", st));
        assertEquals("ungültige Länge der BIC", st.getErrorString());
        st = new Status();
        assertFalse(TIban.checkBic(null, st));
        assertEquals("BIC fehlt", st.getErrorString());
    }
}
