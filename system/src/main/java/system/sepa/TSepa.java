/*
 * Builds a SEPA direct-debit XML file in the ISO 20022 pain.008.001.02 layout for a single
 * creditor with any number of debit payments. A caller gets a SepaZahlung from getNeueZahlung,
 * fills its public fields and passes it to addZahlung, which cleans and validates it and keeps it
 * only if it is error-free. After the public creditor fields are set, createSepaFile checks them,
 * builds a DOM tree with a group header, one shared payment-info block and one transaction per
 * stored payment, and writes it to the given path. Messages from addZahlung and from the later
 * steps of file creation collect in the instance status, which getStatus exposes.
 */
package system.sepa;

import system.tools.TRegex;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import system.status.Status;
import system.status.StatusItem;
import system.tools.TCal;
import system.tools.TMath;
import system.tools.TString;
import system.tools.TStringBuilder;

public class TSepa {

    /**
     * Creditor identifier pattern: two letters, two digits, three characters from the allowed set,
     * then 1 to 28 more, so the total length is 8 to 35.
     */
    private static final String REGEX_AUFTRAGGEBER_IDENT = "[a-zA-Z]{2,2}[0-9]{2,2}([A-Za-z0-9]|[\\+|\\?|/|\\-|:|\\(|\\)|\\.|,|']){3,3}([A-Za-z0-9]|[\\+|\\?|/|\\-|:|\\(|\\)|\\.|,|']){1,28}";

    /**
     * Created anew by each createSepaFile run; every add helper builds elements through it, so
     * those helpers only work during that run.
     */
    private Document doc;
    public String AUFTRAGGEBER_IDENTIFIER;
    public String AUFTRAGGEBER;
    public String AUFTRAGGEBER_IBAN;
    public String AUFTRAGGEBER_BIC;
    private final String WAEHRUNG = "EUR";
    public String AUFTRAGGEBER_REFERENZ;
    private final String RECURRING_STATUS = "RCUR";
    /**
     * Collects messages across all addZahlung and createSepaFile calls on this instance and is
     * never reset.
     */
    private final Status status = new Status();

    /**
     * Requested collection date, which defaults to the date the object was created.
     */
    private LocalDate ausfuerung = LocalDate.now();

    /**
     * Holds only payments that passed checkValid, in the order they were added; this order is the
     * order of the transactions in the XML.
     */
    private final ArrayList<SepaZahlung> zahlungList = new ArrayList<>();

    /**
     * Fixed when the object is created, so every file written by this instance carries the same
     * message id.
     */
    private String messageId = "Ref-" + getTimestamp();

    /**
     * Non-static inner class, so each payment belongs to a TSepa instance; getNeueZahlung creates
     * one.
     */
    public class SepaZahlung {

        public String name;
        public String inhaber;
        public String konto;
        public String blz;

        /**
         * Used only when no IBAN is given and one has to be generated from blz and konto.
         */
        public String countryCode = "DE";

        public String iban;
        public String bic;

        public BigDecimal betrag;

        public String mandatsReferenz;
        public String referenzEndToEnd;
        public LocalDate mandatDatumUnterschrieben;
        public boolean mandatVeraendert = false;

        public String verwendungszweck;
        public String zahlungErrors;

        public void setBetrag(float f) {
            // new BigDecimal(float) keeps the exact binary value, so rounding is needed; 19.99f is
            // stored as 19.9899997711181640625 and becomes 19.99 after half-up rounding to two
            // places.
            betrag = (new BigDecimal(f)).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        /*
         * Daten bereinigen + ggf. ergänzen, dann Gültigkeit überprüfen
         *
         */
        protected boolean checkValid(Status st) {
            // Cleaning comes before the checks, so text made only of characters that filter
            // removes ends up empty and fails them; the mandate reference gets hyphens in place of
            // spaces.
            name = filter(name, true);
            inhaber = filter(inhaber, true);
            verwendungszweck = filter(verwendungszweck, true);
            mandatsReferenz = filter(mandatsReferenz, false);

            /*
             * Ziel-Konto ermitteln
             */
            if (TString.isEmpty(inhaber)) {
                inhaber = name;
            }

            /*
             * Prüfen
             */
            if (TString.isEmpty(inhaber) && TString.isEmpty(inhaber)) {
                st.addError("Name bzw. Konto-Inhaber fehlt");
            }
            // The given IBAN is normalised by TIban.formatIbanBic before it is checked; its errors
            // go straight into st.
            iban = TIban.formatIbanBic(iban);
            if (TString.isSet(iban)) {
                TIban.checkIban(iban, st);
            } else {
                iban = TIban.getIban(countryCode, blz, konto);
                // The generated IBAN is checked against a throwaway Status, so only the single
                // summary error below reaches st.
                boolean genIbanOk = TIban.checkIban(iban, new Status());
                if (!genIbanOk) {
                    st.addError("IBAN fehlt und konnte nicht generiert werden");
                }
            }
            bic = TIban.formatIbanBic(bic);
            if (TString.isSet(bic)) {
                TIban.checkBic(bic, st);
            } else {
                bic = TIban.getBic(blz);
                if (TString.isEmpty(bic)) {
                    st.addError("BIC fehlt und konnte nicht ermittelt werden");
                }

            }
            // A betrag that TMath.isPositive rejects counts as missing or invalid.
            if (!TMath.isPositive(betrag, false)) {
                st.addError("Betrag fehlt oder ist ungültig");
            }
            if (TString.isEmpty(mandatsReferenz)) {
                st.addError("Mandatsreferenz fehlt (z.B. Kunden-Nr. oder Rechnungs-Nr.");
            }
            if (TString.isEmpty(verwendungszweck)) {
                st.addError("Verwendungszweck fehlt");
            }
            if (TString.isEmpty(referenzEndToEnd)) {
                st.addError("End-to-End-Referenz fehlt");
            }
            if (mandatDatumUnterschrieben == null) {
                st.addError("Datum der Mandatsunterschrift fehlt");
            }
            // Counts every error in st, including any it held before the call; addZahlung passes a
            // fresh Status so only this payment's errors decide.
            return st.hasNoErrors();
        }

        @Override
        public String toString() {
            TStringBuilder s = new TStringBuilder();
            // Short summary of name, IBAN and amount, for messages only.
            s.addLn("Name", name);
            s.addLn("IBAN", iban);
            s.addLn("Betrag", String.valueOf(betrag));
            return s.toString();
        }
    }

    /**
     * Hinzufügen einer neuen Zahlung
     *
     * @param z
     * @return true, wenn Zahlung hinzugefügt wurde
     */
    public boolean addZahlung(SepaZahlung z, Status st) {
        if (z == null) {
            return false;
        }
        // A separate Status per payment lets its errors and warnings be wrapped into one item that
        // names the record.
        Status stZahlung = new Status();
        boolean ok = z.checkValid(stZahlung);
        if (stZahlung.hasErrors()) {
            status.addError(new StatusItem(null, "Fehler in Datensatz: " + z.name, stZahlung.getErrorString(), null));
        }
        if (stZahlung.hasWarnings()) {
            status.addWarning(new StatusItem(null, "Warnung zu Datensatz: " + z.name, stZahlung.getWarningString(), null));
        }
        // Invalid payments are dropped; the caller learns why only through getStatus.
        if (ok) {
            zahlungList.add(z);
            status.addInfo("Zahlung hinzugefügt: " + z.name);
        }
        return ok;
    }

    /**
     *
     * @param outfile
     * @param st
     * @return true, wenn die SEPA-Datei erfolgreich erstellt wurde.
     */
    public boolean createSepaFile(Path outfile, Status st) {
        // Creditor errors go into the passed st, while later failures such as no payments or an
        // XML exception go into the instance status.
        boolean ok = isAuftraggeberValid(st);
        if (!ok) {
            return false;
        }
        // Without a valid payment no file is written.
        if (getAnzahl() == 0) {
            status.addError("Keine gültigen Buchungsaufträge enthalten.");
            return false;
        }
        // Sets a JVM-wide property, so it selects the JDK-internal Xerces factory for every later
        // DocumentBuilderFactory.newInstance call in the process, not only this one.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            doc = documentBuilder.newDocument();
            doc.setXmlStandalone(true);

            Element root = doc.createElement("Document");

            // The elements are created without a namespace; the default namespace and the xsi
            // prefix come only from these declaration attributes when the document is written out.
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:iso:std:iso:20022:tech:xsd:pain.008.001.02");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xsi:schemaLocation", "urn:iso:std:iso:20022:tech:xsd:pain.008.001.02 pain.008.001.02.xsd");

            doc.appendChild(root);

            Element nCstmrDbInit = doc.createElement("CstmrDrctDbtInitn");
            root.appendChild(nCstmrDbInit);
            {

                Element header = doc.createElement("GrpHdr");
                nCstmrDbInit.appendChild(header);
                {
                    add(header, "MsgId", messageId);
                    // Unlike messageId, the creation time is taken fresh for each file.
                    add(header, "CreDtTm", getTimestamp());
                    // Both NbOfTxs values and CtrlSum are taken from the same list, so they agree
                    // with the transactions written below.
                    add(header, "NbOfTxs", String.valueOf(zahlungList.size()));

                    Element party = doc.createElement("InitgPty");
                    header.appendChild(party);
                    // The header name is cut to 70 characters, whereas the Cdtr name further down
                    // is written through the uncut add.
                    add(party, "Nm", getAuftraggeber());
                }
            }

            /*
             * gemeinsame Angaben für PaymentInfo
             */
            Element nPaymentInfo = doc.createElement("PmtInf");
            nCstmrDbInit.appendChild(nPaymentInfo);
            {

                // A generated reference is stored back into the field, so later files from this
                // instance reuse it.
                if ((AUFTRAGGEBER_REFERENZ == null) || AUFTRAGGEBER_REFERENZ.trim().isEmpty()) {
                    AUFTRAGGEBER_REFERENZ = "PmID-" + getTimestamp();
                }

                add(nPaymentInfo, "PmtInfId", AUFTRAGGEBER_REFERENZ);
                add(nPaymentInfo, "PmtMtd", "DD");
                add(nPaymentInfo, "BtchBookg", "true");
                add(nPaymentInfo, "NbOfTxs", String.valueOf(zahlungList.size()));
                // Sum of all stored amounts at two decimals, e.g. 10.50 and 4.25 give "14.75".
                add(nPaymentInfo, "CtrlSum", getCtrlSum());
                Element nPmtTpInf = add(nPaymentInfo, "PmtTpInf");
                {
                    Element nSvcLvl = add(nPmtTpInf, "SvcLvl", null);
                    {
                        add(nSvcLvl, "Cd", "SEPA");
                    }
                    Element nLclInstrm = add(nPmtTpInf, "LclInstrm", null);
                    {
                        add(nLclInstrm, "Cd", "CORE");
                    }
                    // Every payment in the file is sent with the same recurring sequence type.
                    add(nPmtTpInf, "SeqTp", RECURRING_STATUS);
                }
                // The date text comes from TCal.toStringSql, the same formatter used for the
                // mandate signature date.
                add(nPaymentInfo, "ReqdColltnDt", TCal.toStringSql(ausfuerung));
                Element nCdtr = add(nPaymentInfo, "Cdtr", null);
                {
                    add(nCdtr, "Nm", AUFTRAGGEBER);
                }
                Element nCdtrAcct = add(nPaymentInfo, "CdtrAcct");
                {
                    Element nId = add(nCdtrAcct, "Id");
                    {
                        add(nId, "IBAN", AUFTRAGGEBER_IBAN);
                    }
                }
                Element nCdtrAgt = add(nPaymentInfo, "CdtrAgt");
                {
                    Element nFinInstnId = add(nCdtrAgt, "FinInstnId");
                    {
                        add(nFinInstnId, "BIC", AUFTRAGGEBER_BIC);
                    }
                }
                add(nPaymentInfo, "ChrgBr", "SLEV");
                Element nCdtrSchmeId = add(nPaymentInfo, "CdtrSchmeId");
                {
                    Element nCdtrSchmeId_Id = add(nCdtrSchmeId, "Id");
                    {
                        Element nPrvtId = add(nCdtrSchmeId_Id, "PrvtId");
                        {
                            Element nOthr = add(nPrvtId, "Othr");
                            {
                                add(nOthr, "Id", AUFTRAGGEBER_IDENTIFIER);
                                Element nSchmeNm = add(nOthr, "SchmeNm");
                                {
                                    add(nSchmeNm, "Prtry", "SEPA");
                                }
                            }
                        }
                    }
                }
            }

            /*
             * Zahlungen eintragen
             */
            for (SepaZahlung z : zahlungList) {
                // All transactions go into the single PmtInf block after its shared creditor
                // elements.
                addZahlungToXML(nPaymentInfo, z);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            DOMSource source = new DOMSource(doc);

            // The default Transformer writes to the file with no extra indentation; any failure
            // while writing is caught below.
            StreamResult result = new StreamResult(outfile.toFile());
            transformer.transform(source, result);

        } catch (Exception e) {
            // Any exception from building or writing becomes one error item carrying the
            // exception, and false is returned.
            status.addError(new StatusItem(null, "Exception bei Erstellung der XML-Datei", null, e));
            return false;
        }

        return true;
    }

    /**
     * Cleans the public creditor fields in place before checking them, so a caller sees the
     * filtered values afterwards.
     */
    private boolean isAuftraggeberValid(Status st) {
        AUFTRAGGEBER = filter(AUFTRAGGEBER, true);
        AUFTRAGGEBER_REFERENZ = filter(AUFTRAGGEBER_REFERENZ, false);

        if (TString.isEmpty(AUFTRAGGEBER)) {
            st.addError("Name fehlt");
        }
        AUFTRAGGEBER_IBAN = TRegex.removeWhitespaces(AUFTRAGGEBER_IBAN);
        if (TString.isEmpty(AUFTRAGGEBER_IBAN)) {
            st.addError("IBAN fehlt");
        } else if (!TString.checkLength(AUFTRAGGEBER_IBAN, 15, 31)) {
            st.addError("IBAN hat ungültige Länge");
        }
        AUFTRAGGEBER_BIC = TRegex.removeWhitespaces(AUFTRAGGEBER_BIC);
        if (TString.isEmpty(AUFTRAGGEBER_BIC)) {
            st.addError("BIC fehlt");
        } else if (!TString.checkLength(AUFTRAGGEBER_BIC, 8, 11)) {
            st.addError("BIC hat ungültige Länge");
        }
        AUFTRAGGEBER_IDENTIFIER = TRegex.removeWhitespaces(AUFTRAGGEBER_IDENTIFIER);
        if (TString.isEmpty(AUFTRAGGEBER_IDENTIFIER)) {
            st.addError("Auftraggeber-Identifikation fehlt");
        } else if (!TRegex.matches(AUFTRAGGEBER_IDENTIFIER, REGEX_AUFTRAGGEBER_IDENT)) {
            st.addError("Auftraggeber-Identifikation ist ungültig");
        }

        return st.hasNoErrors();
    }

    /**
     * Each payment becomes one DrctDbtTxInf element; text fields go through the length-checked
     * add, which trims, filters and cuts them again.
     */
    private void addZahlungToXML(Element basis, SepaZahlung z) {
        Element nDrctDbtTxInf = add(basis, "DrctDbtTxInf");
        {
            Element nPmtId = add(nDrctDbtTxInf, "PmtId");
            {
                // The value is trimmed, filtered and cut to 35 characters; checkValid refuses a
                // payment without it.
                add(nPmtId, "EndToEndId", z.referenzEndToEnd, 1, 35);
            }

            // Amount text comes from getBetrag and always has two decimals for a stored payment,
            // e.g. 7 becomes "7.00".
            Element nInstdAmt = add(nDrctDbtTxInf, "InstdAmt", getBetrag(z.betrag));
            {
                nInstdAmt.setAttribute("Ccy", WAEHRUNG);
            }
            Element nDrctDbtTx = add(nDrctDbtTxInf, "DrctDbtTx");
            {
                Element nMndtRltdInf = add(nDrctDbtTx, "MndtRltdInf");
                {
                    add(nMndtRltdInf, "MndtId", z.mandatsReferenz, 1, 35);
                    // checkValid has already refused a payment without a signature date, so a date
                    // is present here.
                    String signDate = TCal.toStringSql(z.mandatDatumUnterschrieben);
                    add(nMndtRltdInf, "DtOfSgntr", signDate);
                    // Writes the boolean as "true" or "false".
                    add(nMndtRltdInf, "AmdmntInd", String.valueOf(z.mandatVeraendert));
                }
            }

            Element nDbtrAgt = add(nDrctDbtTxInf, "DbtrAgt");
            {
                Element nFinInstnId = add(nDbtrAgt, "FinInstnId");
                {
                    // A BIC shorter than 8 characters is not written; the element stays empty and
                    // a message goes to standard error.
                    add(nFinInstnId, "BIC", z.bic, 8, 11);
                }
            }
            Element nDbtr = add(nDrctDbtTxInf, "Dbtr");
            {
                // The debtor name is cut to 70 characters.
                add(nDbtr, "Nm", z.inhaber, 1, 70);
            }
            Element nDbtrAcct = add(nDrctDbtTxInf, "DbtrAcct");
            {
                Element nId = add(nDbtrAcct, "Id");
                {
                    // An IBAN must have between 10 and 34 characters here, and longer values are
                    // cut.
                    add(nId, "IBAN", z.iban, 10, 34);
                }
            }

            Element nRmtInf = add(nDrctDbtTxInf, "RmtInf");
            // The remittance text is cut to 140 characters.
            add(nRmtInf, "Ustrd", z.verwendungszweck, 1, 140);
        }
    }

    /**
     * Adds an empty container element to which children are then added.
     */
    private Element add(Element root, String ident) {
        return add(root, ident, null);
    }

    /*
     * für Angaben ausrichten, die nicht gecuttet werden dürfen
     */
    @Deprecated
    private Element add(Element root, String ident, String val) {
        Element neu = doc.createElement(ident);
        root.appendChild(neu);
        if (val != null) {
            neu.appendChild(doc.createTextNode(val));
        }
        return neu;
    }

    /**
     * Trims the value, enforces a minimum length, then filters and cuts it; for example "  Müller
     * GmbH " with limits 1 and 70 is written as "Mueller GmbH".
     */
    private Element add(Element root, String ident, String val, int minLen, int maxLen) {
        Element neu = doc.createElement(ident);
        if (val != null) {
            val = val.trim();
        }

        // The element is appended even when the value is rejected, so the XML always contains the
        // tag, empty or filled.
        root.appendChild(neu);
        // A minLen of zero turns off the minimum check. The check runs before filter, so a value
        // whose characters are all removed by filter still passes and is written as empty text.
        if (val == null || (minLen > 0 && val.length() < minLen)) {
            System.err.println("Fehler im Feld " + root + " -> " + ident + " -> " + val + " L=" + (val == null ? 0 : val.length()));

        } else {
            if (val != null) {
                val = filter(val, true);
                if (maxLen > 0) {
                    // Cutting follows filtering because transliteration can make the text longer,
                    // e.g. each ü becomes two letters.
                    val = TString.cutLength(val, maxLen);
                }
                neu.appendChild(doc.createTextNode(val));
            }
        }
        return neu;
    }

    /**
     * Date part from TCal.toStringSql, then "T" and the time to the second; milliseconds are
     * always written as ".000", so two calls within the same second give the same text.
     */
    private String getTimestamp() {
        LocalDateTime cal = LocalDateTime.now();
        StringBuilder b = new StringBuilder(TCal.toStringSql(cal.toLocalDate()));
        b.append("T");
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("HH:mm:ss");
        b.append(fmt.format(cal));
        b.append(".000");
        return b.toString();
    }

    public String getCtrlSum() {
        // Payments without an amount are skipped instead of failing the sum.
        BigDecimal sum = new BigDecimal(0);
        for (SepaZahlung z : zahlungList) {
            if (z.betrag != null) {
                sum = sum.add(z.betrag);
            }
        }
        return getBetrag(sum);
    }

    public int getAnzahl() {
        if (zahlungList != null) {
            return zahlungList.size();
        } else {
            return 0;
        }
    }

    /**
     * A null amount yields "0" without decimals; otherwise it is rounded half-up to two places,
     * e.g. 3.005 becomes "3.01".
     */
    private static String getBetrag(BigDecimal betrag) {
        if (betrag == null) {
            return "0";
        } else {
            return betrag.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
    }

    private String getAuftraggeber() {
        return TString.cutLength(AUFTRAGGEBER, 70);
    }

    public SepaZahlung getNeueZahlung() {
        return new SepaZahlung();
    }

    /**
     * Transliterates common German and French accented letters, then keeps only digits, ':', ASCII
     * letters, space and ' ? , - ( + . ) /; any other character is dropped. A null input returns
     * null.
     */
    public static String filter(String s, boolean leerzeichenZulassen) {

        if (s == null) {
            return null;
        }

        // Umlaute entfernen
        s = filterIntern(s, "ä", "ae");
        s = filterIntern(s, "ö", "oe");
        s = filterIntern(s, "ü", "ue");
        s = filterIntern(s, "Ä", "Ae");
        s = filterIntern(s, "Ö", "Oe");
        s = filterIntern(s, "Ü", "Ue");
        s = filterIntern(s, "ß", "ss");
        s = filterIntern(s, "é", "e");
        s = filterIntern(s, "è", "e");
        s = filterIntern(s, "á", "a");
        s = filterIntern(s, "à", "a");

        StringBuilder b = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // The range '0' to ':' covers the ten digits and the colon.
            if (((c >= '0') && (c <= ':')) || ((c >= 'A') && (c <= 'Z')) || (c >= 'a') && (c <= 'z') || c == '\'' || c == '?' || c == ',' || c == '-' || c == ' ' || c == '(' || c == '+' || c == '.' || c == ')' || c == '/') {
                b.append((char) c);
            }
        }

        // Pairs of spaces are replaced and the ends trimmed; when spaces are not allowed they
        // become hyphens, e.g. "KD 4711" turns into "KD-4711".
        String ret = b.toString().replace("  ", " ").trim();
        if (!leerzeichenZulassen) {
            ret = ret.replace(" ", "-");
        }

        return ret;
    }

    /**
     * replaceAll treats s1 as a regular expression; the single accented letters passed in have no
     * special meaning there, so they match literally.
     */
    private static String filterIntern(String text, String s1, String s2) {
        return text.replaceAll(s1, s2);
    }

    public Status getStatus() {
        return status;
    }

}
