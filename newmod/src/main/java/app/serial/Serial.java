/*
 * Manages license serials stored in the serials table: loading rows into Serial objects, finding
 * free or specific serials, generating new random serials with a check suffix, and saving them
 * back. topUpSerials reads per-program minimum stock from a CSV file, counts free serials, asks
 * for confirmation and then generates and saves the shortfall. Assigned serials are marked with a
 * customer and date by markAssigned, and printLicenses fills a document template per serial and,
 * outside preview, sends the exported files to a configured PDF reader for printing. Static fields
 * hold the table name, the assigned status value and the generator's alphabet.
 */
package app.serial;

import Control.AppPaths;
import Control.Settings;
import Control.SerialCodec;
import Control.database.DbCursor;
import Control.database.RecordSaver;

import Tools.QueryBuilder;
import Tools.common.ReportBuilder;
import Tools.util.IntParser;
import Tools.util.ProcessLauncher;

import au.com.bytecode.opencsv.CSVReader;

import datasource.DbConfig;
import datasource.DbProvider;

import java.io.File;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import model.DbEntity;
import model.SerialLoader;

import system.tools.TDatabase;
import system.tools.TString;

import ui.dialogs.common.ApiCalls;
import ui.report.document.OpenDocument;
import ui.report.template.TemplateLoader;

public final class Serial extends DbEntity {

    /**
     * Status written by markAssigned; free serials are the ones queried with STATUS=0.
     */
    private static int usedStatus = 2;
    /**
     * Lazily filled cache for getMatches; null means not loaded yet.
     */
    private ArrayList matches;
    private String customerName;
    public int usedTimes;
    private int status;
    public String program;
    private static String tableName = "serials";
    public int version;
    /**
     * Only used during topUpSerials, holding how many serials a program and version is short of
     * its minimum.
     */
    private int missingCount;
    private Calendar assignedDate;
    public String serial;
    /**
     * 34 symbols: digits 1-9 and letters A-Z without O, so neither 0 nor O can appear;
     * generateSerials relies on nextInt(34) matching this length.
     */
    private static char[] charset = {'1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    /**
     * Runs the given SQL and maps every result row to a Serial; an empty result gives an empty
     * list, not null.
     */
    private static ArrayList loadSerials(String query) {
        DbCursor sel = DbProvider.get(DbConfig.class);
        sel.query(query);
        ArrayList results = new ArrayList();
        while (sel.next()) {
            Serial serial = new Serial();
            serial.id = sel.getInt("ID");
            serial.serial = sel.getString("SERIAL");
            serial.program = sel.getString("PROGRAM");
            serial.version = sel.getInt("VERSION");
            // Rows without a positive stored version get the version decoded from the serial text
            // itself.
            if (serial.version <= 0) {
                serial.version = SerialCodec.versionOf(serial.serial);
            }
            serial.usedTimes = sel.getInt("USEDTIMES");
            serial.assignedDate = sel.getCalendar("VERGABE");
            serial.status = sel.getInt("STATUS");
            serial.customerName = sel.getString("NAME");
            results.add(serial);
        }
        return results;
    }

    public static void topUpSerials() {
        File file;
        ArrayList entries;
        Serial entry;
        ArrayList newSerials;
        ReportBuilder report;
        boolean confirmed;

        // CSV rows are read as program in column 0, version in column 2 and minimum free count in
        // column 3; column 1 is not read.
        file = new File(AppPaths.dataDirectory() + "/SerialGenerator.csv");
        try {
            CSVReader reader = new CSVReader(new FileReader(file), ',', '"', 0);
            entries = new ArrayList();

            while (true) {
                String[] tokens = reader.readNext();
                // A null row means end of file; an empty row is skipped.
                if (tokens == null || tokens.length == 0) {
                    if (tokens == null) break;
                    continue;
                }

                String program = tokens[0];
                int version = IntParser.parse(tokens[2]);
                int minCount = IntParser.parse(tokens[3]);

                // Free serials are unassigned, unused, status 0, with IDs above 58000, the same
                // criteria findFreeSerials applies.
                String sql = new StringBuilder("SELECT COUNT(ID) AS ANZ FROM serials WHERE STATUS=0")
                        .append(" AND VERSION=").append(version)
                        .append(" AND PROGRAM='").append(TDatabase.escape(program)).append("'")
                        .append(" AND USEDTIMES=0 AND VERGABE IS NULL AND ID>58000")
                        .toString();

                DbCursor cursor = DbProvider.get(DbConfig.class);
                cursor.query(sql);

                // Stays -1 when the count query returns no row, which aborts the whole run below.
                int freeCount = -1;
                if (cursor.next()) {
                    freeCount = cursor.getInt("ANZ");
                }

                Serial check = new Serial();
                check.program = program;
                check.version = version;

                // Aborting here loses nothing already generated, since generation only starts
                // after all rows are checked and confirmed.
                if (freeCount < 0) {
                    ApiCalls.showError(null,
                        new StringBuilder("Anzahl vorhandener Serials kann nicht ermittelt werden.\n")
                            .append("Vorgang abgebrochen\n")
                            .append(check.toString())
                            .toString());
                    return;
                }

                // For example a minimum of 100 with 40 free gives a shortfall of 60.
                if (freeCount < minCount) {
                    check.missingCount = minCount - freeCount;
                    entries.add(check);
                }
            }

            if (entries.isEmpty()) {
                ApiCalls.showInfo(null, "Es müssen keine neuen Serials erstellt werden.");
                return;
            }

            report = new ReportBuilder(3);
            report.setTitle("Serials erstellen:");

            for (Object obj : entries) {
                Serial item = (Serial) obj;
                String text = item.toString();
                report.addRow(text, Integer.valueOf(item.missingCount));
            }

            String reportStr = report.build();
            // The report lists each program and version with its shortfall; nothing is written
            // unless the user confirms.
            confirmed = ApiCalls.confirm(null, reportStr);
            if (!confirmed) return;

            for (Object obj : entries) {
                entry = (Serial) obj;
                // Each generated serial becomes a new status 0, unused record for the entry's
                // program and version.
                newSerials = generateSerials(entry.missingCount, entry.version);

                for (Object serialObj : newSerials) {
                    String genSerial = (String) serialObj;
                    Serial newEntry = new Serial();
                    newEntry.program = entry.program;
                    newEntry.version = entry.version;
                    newEntry.usedTimes = 0;
                    newEntry.serial = genSerial;
                    newEntry.status = 0;
                    newEntry.save();
                }
            }

            ApiCalls.showInfo(null, "Erstellung neuer Serials abgeschlossen.");
        } catch (Exception exception) {
            ApiCalls.showError(null, new StringBuilder("Exception beim Auffüllen:\n").append(exception.toString()).toString());
        }
    }

    /**
     * Builds each serial from 12 random charset symbols plus the suffix from computeCheckSuffix,
     * then decodes it with SerialCodec to confirm the version.
     */
    private static ArrayList generateSerials(int serialsToCreate, int version) {
        // SecureRandom supplies the symbol choices.
        SecureRandom random = new SecureRandom();
        ArrayList newSerials = new ArrayList();

        for (int i = 0; i < serialsToCreate; i++) {
            char[] serial = new char[12];
            
            for (int j = 0; j < 12; j++) {
                int charIndex = random.nextInt(34);
                serial[j] = charset[charIndex];
            }
            
            String serialBase = new String(serial);
            String checksum = computeCheckSuffix(serialBase, version);
            String finalSerial = serialBase + checksum;
            int checkVersion = SerialCodec.versionOf(finalSerial);

            // a generated serial must decode back to the requested version
            if (checkVersion != version) {
                System.exit(0);
            }

            newSerials.add(finalSerial);
        }

        return newSerials;
    }

    // Suffix: upper-case hex of the byte sum plus the version, padded with a leading "X" when only three digits long
    private static String computeCheckSuffix(String serial, int version) {
        String raw = serial;
        int sum = 0;
        
        // The base symbols are all ASCII, so each adds its character code: a 12-symbol base sums
        // to between 588 (all '1') and 1080 (all 'Z').
        for (byte b : raw.getBytes()) {
            sum += b;
        }
        
        sum += version;
        
        String hex = Integer.toHexString(sum);
        String upper = hex.toUpperCase();
        
        // Example: byte sum 600 plus version 3 is 603, hex 25B, giving suffix X25B, so a 12-symbol
        // base yields a 16-character serial.
        if (upper.length() == 3) {
            upper = new StringBuilder("X").append(upper).toString();
        }
        
        return upper;
    }

    public static Serial findBySerial(String serial) {
        // Input is normalized first, so dashed or lower-case forms find the stored serial.
        serial = normalizeSerial(serial);
        if (serial == null || serial.isEmpty()) {
            return null;
        }

        String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE SERIAL=").append("'").append(TDatabase.escape(serial)).append("'").toString();

        try {
            // No matching row makes get(0) throw, which is caught and returned as null, as are
            // database errors.
            return (Serial) loadSerials(query).get(0);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns up to required free serials for the program and version, using existingIds as an ID
     * list condition; the list may be shorter than required, and null comes back for a
     * non-positive count or empty program.
     */
    public static ArrayList findFreeSerials(int required, String program, int version, ArrayList existingIds) {
        if (required <= 0 || TString.isEmpty(program)) {
            return null;
        }

        QueryBuilder builder = new QueryBuilder(tableName);
        builder.begin();
        builder.where("PROGRAM", "=", program);
        builder.where("VERSION", "=", Integer.valueOf(version));
        builder.where("STATUS", "=", Integer.valueOf(0));
        builder.whereRaw("VERGABE IS NULL", false);
        builder.whereRaw("USEDTIMES=0", false);
        builder.whereRaw("ID>58000", false);
        builder.whereList("ID", existingIds, true);
        // The limit caps the result at the requested number.
        builder.limit(required);
        return loadSerials(builder.build());
    }

    /**
     * Writes every field through RecordSaver and stores the ID it returns in id, which is also the
     * return value.
     */
    public final int save() {
        int serialId = id;
        RecordSaver saver = new RecordSaver(serialId, tableName, true);
        saver.put("SERIAL", serial);
        saver.put("program", program);
        saver.put("usedtimes", Integer.valueOf(usedTimes));
        saver.put("version", Integer.valueOf(version));
        // The assigned date may be null for unassigned serials, as set by topUpSerials.
        saver.putDate("vergabe", assignedDate, true);
        saver.put("status", Integer.valueOf(status));
        saver.put("name", customerName);
        saver.setDatabase(DbProvider.get(DbConfig.class));
        id = saver.execute();
        return id;
    }

    /**
     * Inserts a dash before every fourth character after the first, so ABCDEFGHJKLMX25B becomes
     * ABCD-EFGH-JKLM-X25B; null or empty input is returned unchanged.
     */
    public static String formatSerial(String serial) {
        if (serial == null || serial.isEmpty()) {
            return serial;
        }

        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < serial.length()) {
            if (i > 0 && i % 4 == 0) {
                result.append("-");
            }
            char digit = serial.charAt(i);
            result.append(digit);
            i += 1;
        }

        return result.toString();
    }

    public final String getFormattedSerial() {
        return formatSerial(serial);
    }

    /**
     * Reverses formatSerial: removes all dashes, trims outer spaces and upper-cases, so "
     * abcd-efgh " becomes ABCDEFGH; inner spaces stay.
     */
    public static String normalizeSerial(String serial) {
        if (serial == null) {
            return serial;
        }

        String cleaned = serial.replace("-", "");
        String trimmed = cleaned.trim();
        return trimmed.toUpperCase();
    }

    /**
     * Each serial is saved on its own, so a failure midway leaves earlier ones already marked as
     * assigned.
     */
    public static void markAssigned(ArrayList serials, String customerName) {
        if (serials == null) {
            return;
        }

        Iterator it = serials.iterator();
        while (it.hasNext()) {
            Serial serial = (Serial) it.next();
            serial.status = usedStatus;
            // All serials in one call get the same customer but each takes its own current time.
            serial.assignedDate = Calendar.getInstance();
            serial.customerName = customerName;
            serial.save();
        }
    }

    /**
     * Returns false for a null list, a missing template or a print setup problem; in preview mode
     * it returns true after exporting without printing.
     */
    public static boolean printLicenses(ArrayList serials, boolean preview, boolean printerDirectly) {
        if (serials == null) {
            return false;
        }

        OpenDocument license;
        ArrayList filenames = new ArrayList();
        Iterator it = serials.iterator();
        while (it.hasNext()) {
            Serial serial = (Serial) it.next();
            // The template is reloaded for every serial so each license starts from unfilled
            // fields.
            license = TemplateLoader.load(AppPaths.resolve("admin", "Lizenz.odt"));
            // A missing template stops the loop, though licenses exported before that remain.
            if (license == null) return false;
            license.setField("Lizenz", serial.getFormattedSerial());
            license.setField("Produkt", serial.toString());
            license.setField("Zusatz", "");
            File generated = license.export(new StringBuilder("Lizenz ").append(serial.getFormattedSerial()).toString(), preview, printerDirectly, null);
            filenames.add(generated);
        }

        return preview ? true : printPdfFiles(filenames);
    }

    /**
     * Needs the settings AdobeReader (an existing file) and PDFdrucker; each missing or wrong
     * value shows an error and prints nothing.
     */
    private static boolean printPdfFiles(ArrayList files) {
        String readerPath;
        String printerName;
        File adobeReader;

        readerPath = Settings.get("AdobeReader");
        if (readerPath == null) {
            ApiCalls.showError(null, "Adobe-Reader-Pfad unbekannt");
            return false;
        }

        printerName = Settings.get("PDFdrucker");
        if (printerName == null) {
            ApiCalls.showError(null, "Druckerbezeichnung fehlt");
            return false;
        }

        adobeReader = new File(readerPath);
        if (!adobeReader.isFile()) {
            ApiCalls.showError(null, new StringBuilder("Adobe-Reader-Pfad falsch\n")
                    .append(readerPath).toString());
            return false;
        }

        Iterator it = files.iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            StringBuilder command = new StringBuilder();
            // The command has the form "reader" /t "file" "printer", one run per exported file.
            command.append(new StringBuilder("\"")
                    .append(adobeReader.getAbsolutePath()).append('"')
                    .append(" /t ").toString());
            command.append(new StringBuilder("\"")
                    .append(file.getAbsolutePath()).append('"').append(" ").toString());
            command.append(new StringBuilder("\"")
                    .append(printerName).append('"').toString());
            ProcessLauncher.run(command.toString(), null, true, false, false);
        }

        return true;
    }

    @Override
    public final String toString() {
        // A null program shows as ungültig and the program Mailer is displayed as CRM; the version
        // name comes from SerialCodec.
        String programName = this.program == null ? "ungültig" : (this.program.equals("Mailer") ? "CRM" : this.program);
        String versionNumber = SerialCodec.versionName(this.program, version);
        return TString.concat(programName, " - ", versionNumber, this.program);
    }

    public final ArrayList getMatches() {
        // Loaded once from the current serial and cached; changing serial afterwards does not
        // reload the matches.
        if (matches == null) {
            matches = SerialLoader.load(serial);
        }
        return matches;
    }
}
