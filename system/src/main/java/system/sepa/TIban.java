/*
 * Converts national bank data into international form and validates it. getIban builds an IBAN
 * from country code, bank code and account number by computing its two mod-97 check digits. getBic
 * looks up the BIC for a bank code in a tab-separated directory file. checkIban and checkBic
 * normalize their input through formatIbanBic, record problems in a Status and return whether it
 * holds no errors. The bank-code map and BIC list are static state, loaded once by
 * readBicVerzeichnis and shared by getBic and checkBic; a failed load is remembered, so the file
 * is not read again.
 */
package system.sepa;

import system.tools.TRegex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import system.global.Global;
import system.status.Status;
import system.tools.TFiles;
import system.tools.TString;

/****************************************
 * class TIban
 * Bildet nationale Bankbezeichnungen (Bankleitzahl, Kontonummer) auf internationale ab (BIC, IBAN)
 */

public class TIban {

    /**
     * Modulus of the IBAN check-digit scheme (ISO 7064 mod 97-10); a valid IBAN leaves remainder
     * 1.
     */
    private final static long MODULUS = 97;
    /**
     * Threshold in calculateModulus for reducing the running total: a total of at most 999999999,
     * times 100 plus 35, still fits easily in a long.
     */
    private final static long MAX = 999999999;
    private static HashMap<String, String> blzToBic; // BLZ -> BIC
    /**
     * Every BIC from the directory file in file order, duplicates included; checkBic searches it
     * linearly.
     */
    private static ArrayList<String> bicListe;
    /**
     * Set once loading fails (no Global or unreadable file); from then on readBicVerzeichnis
     * returns false without retrying.
     */
    private static boolean blzBicFileFehlt = false;


    /**
     * getIban: Baut den IBAN aus Bankleitzahl, Kontonummer und Länderkennzeichen auf
     * 
     * @param countryCode
     *            Länderkennzeichen ("DE")
     * 
     * @param blz
     *            Bankleitzahl
     * 
     * @param konto
     *            Kontonummer
     * 
     * @return null bei Fehlern
     */
    public static String getIban(String countryCode, String blz, String konto) {

        // Whitespace is removed before the checks, so "1234 5678" is accepted as bank code
        // 12345678.
        konto = TRegex.removeWhitespaces(konto);
        blz = TRegex.removeWhitespaces(blz);

        if (TString.isEmpty(konto) || TString.isEmpty(blz) || TString.isEmpty(countryCode))
            return null;

        // ------ Überprüfen der Daten
        // die Kontonummer darf nur Zahlen enthalten
        if (!konto.matches("[0-9]+"))
            return null;

        // die BLZ darf nur Zahlen enthalten
        if (!blz.matches("[0-9]+"))
            return null;

        // das Länderkennzeichen muss 2 Zeichen lang sein
        countryCode = countryCode.toUpperCase();
        if (countryCode.length() != 2)
            return null;

        // Only German bank codes must have a fixed length; for other countries any digit string
        // passes here.
        if (countryCode.equals("DE") && blz.length() != 8)
            return null;

        // ------ Bilde die IBAN bereits, es fehlt noch die Prüfziffer
        String prfZiffer = "00";

        // ------ IBAN-Bestandteil
        // Tabelle von BBAN Zeichen in IBAN Zeichen, für Prüfsummen Berechnung
        Hashtable<String, String> blzKontoTable = new Hashtable<>();
        // Maps A to 10 through Z to 35. Since bank code and account are all digits, only the
        // country code is converted, e.g. DE becomes 1314.
        String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
                "X", "Y", "Z" };
        int loop = 0;

        for (loop = 0; loop < letters.length; loop++)
            blzKontoTable.put(letters[loop], "" + (loop + 10));

        // build the BBAN
        // account has to be an String with 10 digits -> fillup with 0

        int laenge = konto.length();
        // Left-pads the account to 10 digits, e.g. 12345 becomes 0000012345; longer accounts are
        // kept unchanged.
        for (loop = 0; loop < (10 - laenge); loop++)
            konto = "0" + konto;

        // build the IBAN with BBAN
        String iban = blz + konto + countryCode + prfZiffer;

        // calculate the check digits: Convert the BBAN to the IBAN String

        // Converting the Characters with the hashtable

        int laenge2 = iban.length();
        String temp;
        String grundiban = new String();

        // For DE, 8 + 10 digits followed by 131400 give 24 digits, too many for an int, hence the
        // chunked remainder below.
        for (loop = 0; loop < laenge2; loop++) {
            temp = String.valueOf(iban.charAt(loop));
            temp = blzKontoTable.get(temp);
            if (temp == null)
                grundiban = grundiban + String.valueOf(iban.charAt(loop));
            else
                grundiban = grundiban + temp;
        }

        // calculate the modulo-Operation to generate the Pruefziffer
        String temp2 = grundiban.substring(0, 9);

        // Needs at least 9 digits, which the DE case (24) always provides; a 9-digit chunk fits an
        // int.
        int result = (int) (Integer.parseInt(temp2) % MODULUS);

        int laenge3 = grundiban.length();
        int pos1 = 9;

        // Piecewise mod 97: the previous remainder is prefixed to the next digits so each parsed
        // chunk has at most 9 digits. E.g. remainder 45 has 2 digits, so 7 new digits are taken.
        // The final remainder equals that of the whole number.
        while (pos1 < laenge3) {
            temp = "" + result;
            int laenge4 = temp.length();

            int pos2 = pos1 + 9 - laenge4;

            // The last chunk may be shorter; clamping keeps substring inside the string.
            if (pos2 > laenge3)
                pos2 = laenge3;

            temp2 = result + grundiban.substring(pos1, pos2);
            result = (int) (Integer.parseInt(temp2) % MODULUS);

            pos1 = pos1 + 9 - laenge4;
        }

        // With the 00 placeholder, remainder r gives check digits 98 − r, between 2 and 98; e.g. r
        // = 9 gives 89, and single digits are zero-padded below.
        result = 98 - result;

        String pruefZiffer = String.valueOf(result);
        if (pruefZiffer.length() == 1)
            pruefZiffer = "0" + pruefZiffer;

        // Build the IBAN
        iban = countryCode + pruefZiffer + blz + konto;

        return iban;
    }

    /**
     * Loads data/BLZ-BIC.txt from the working directory once and returns true while the map is
     * available. Column 0 of each tab-separated line is the bank code, column 1 the BIC. Lines
     * with fewer than two columns are skipped, and for a repeated bank code the later BIC wins in
     * the map.
     */
    private static boolean readBicVerzeichnis() {
        if (blzToBic == null) {
            if (blzBicFileFehlt)
                return false;
            
            Status st = new Status<>();
            
            Global global = Global.get();
            if ( global == null) {
                blzBicFileFehlt = true;
                return false;
            }
            Path pathBicList = global.getWorkingDir().resolve("data/BLZ-BIC.txt");
            String blzToBicS = TFiles.readTextFile(pathBicList, null, st);
            if (blzToBicS == null) {
                blzBicFileFehlt = true;
                return false;
                
            }

            blzToBic = new HashMap<>();
            bicListe = new ArrayList<>();
            for (String zeile : blzToBicS.split("\n")) {
                String[] spalten = zeile.split("\t");
                if (spalten.length >= 2) {
                    blzToBic.put(spalten[0], spalten[1]);
                    bicListe.add(spalten[1]);
                }
            }
        }
        
        return true;
    }

    /**
     * Returns null for an empty bank code, when the directory cannot be loaded, or when the code
     * is not listed.
     */
    public static String getBic(String blz) {
        blz = TRegex.removeWhitespaces(blz);
        
        if (TString.isEmpty(blz) )
            return null;
        
        boolean ok = readBicVerzeichnis();
        if (!ok)
            return null;
        
        return blzToBic.get(blz);
    }
        
    /**
     * Removes whitespace and upper-cases, e.g. " de89 3704 " becomes "DE893704"; returns null for
     * null or whitespace-only input.
     */
    public static String formatIbanBic(String code) {
        if (code == null)
            return null;
        code = TRegex.removeWhitespaces(code);
        if (code.isEmpty())
            return null;
        code = code.toUpperCase();
        return code;
    }

    public static boolean checkBic(String bic, Status st) {
        bic = formatIbanBic(bic);
        
        if (TString.isEmpty(bic) ) {
            st.addError( "BIC fehlt" );
            return false;
        }

        int len = bic.length();
        if (len != 8 && len != 11) {
            st.addError("ung\u00fcltige L\u00e4nge der BIC");
            return false;
        }

        // Characters 5 and 6 of a BIC are its country code, e.g. "ABCDDEFF" yields "DE".
        String countryCode = bic.substring(4, 6);

        if (countryCode.equals("DE")) {
            // Eine BIC mit 8 Zeichen für Deutschland erhält als Filiale-Kennzeichen XXX

            if (len == 8)
                bic = bic + "XXX";

            if (bic.length() != 11) {
                st.addError("ung\u00fcltige L\u00e4nge der BIC (11 Stellen in Deutschland)");
                return false;
            }
            
            // A BIC missing from the directory only adds a warning, and without a directory the
            // lookup is skipped, so neither case fails the check.
            boolean ok = readBicVerzeichnis();
            if (ok) {
                boolean gefunden = bicListe.contains(bic);
                if (!gefunden) 
                    st.addWarning("BIC ist nicht im BIC-Verzeichnis enthalten");
            }
        }
        
        return st.hasNoErrors();
    }

    public static boolean checkIban(String iban, Status st) {

        iban = formatIbanBic(iban);
        
        if (TString.isEmpty(iban)) {
            st.addError("IBAN fehlt");
            return false;
        }

        if (iban.length() < 15) {
            st.addError("IBAN ist zu kurz");
            return false;

        } else if (iban.length() > 31) {
            st.addError("IBAN ist zu lang");
            return false;

        } else if (iban.startsWith("DE") && iban.length() != 22) {
            // Unlike the other length errors this does not return at once; the hasErrors test
            // below stops before the checksum.
            st.addError("ung\u00fcltige L\u00e4nge der IBAN (22 Stellen in Deutschland)");
        }
        
        if ( st.hasErrors())
            return false;

        boolean pruefzifferOk = checkIbanPruefziffern(iban);
        if (!pruefzifferOk)
            st.addError("IBAN ist fehlerhaft (Pr\u00fcfziffern ung\u00fcltig)");

        return st.hasNoErrors();
    }
    
    /**
     * Valid when the mod-97 remainder of the rearranged IBAN is 1; characters that make
     * calculateModulus throw count as invalid.
     */
    private static boolean checkIbanPruefziffern( String iban ) {
        if (iban == null || iban.length() < 5)
            return false;

        try {
            int modulusResult = calculateModulus(iban);
            return (modulusResult == 1);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns 98 minus the remainder as two digits, e.g. remainder 95 gives "03"; codes shorter
     * than 5 characters throw.
     */
    private static String calculate(String code) throws Exception {
        if ((code == null) || (code.length() < 5)) {
            throw new Exception("Invalid Code length=" + (code == null ? 0 : code.length()));
        }
        int modulusResult = calculateModulus(code);
        int charValue = 98 - modulusResult;
        String checkDigit = Integer.toString(charValue);
        return (charValue > 9 ? checkDigit : "0" + checkDigit);
    }

    private static int calculateModulus(String code) throws Exception {
        // Moves the country code and check digits to the end, e.g. "DE89ABC" becomes "ABCDE89", as
        // the IBAN checksum requires.
        String reformattedCode = code.substring(4) + code.substring(0, 4);

        long total = 0;
        for (int i = 0; i < reformattedCode.length(); i++) {
            // Character.getNumericValue yields 0–9 for digits and 10–35 for letters A–Z in either
            // case; characters without such a value give negatives and are rejected.
            int charValue = Character.getNumericValue(reformattedCode.charAt(i));
            
            if (charValue < 0 || charValue > 35) {
                throw new Exception("Invalid Character[" + i + "] = '" + charValue + "'");
            }

            // A letter adds two decimal digits, so the total shifts by 100 instead of 10; e.g. D
            // (13) after total 5 gives 513.
            total = (charValue > 9 ? total * 100 : total * 10) + charValue;

            // Reducing midway leaves the final remainder unchanged, since mod 97 commutes with the
            // multiply-and-add steps.
            if (total > MAX) {
                total = total % MODULUS;
            }
        }

        return (int) (total % MODULUS);
    }
     


}
