/*
 * Holds one update-club membership: customer name and address, bank details, serial, registration
 * and expiry dates, block state and invoice state. Records are read from updateclub_view by
 * runQuery, which maps each row to a new instance and decodes its text fields with TextCodec;
 * save() writes the fields back to the updateclub table through RecordSaver. sendOffer and
 * register post the same customer fields, built by fillRegistrationParams, to server scripts and
 * check whether the reply starts with "OK". blockMembership asks for the block mode and reason in
 * two dialogs, may mail a cancellation confirmation, and then saves.
 */
package app.serial;

import Control.Main;

import Control.database.DbCursor;
import Control.database.RecordSaver;
import Control.database.SaveResult;

import Tools.QueryBuilder;
import Tools.TextCodec;

import Tools.dialog.OptionDialog;

import Tools.common.HttpRequest;
import Tools.common.ReportBuilder;
import Tools.common.Result;
import Tools.common.TextBuilder;

import settings.MailAccount;

import core.common.util.ApiCalls;

import core.mail.message.MailAddress;
import core.mail.message.MailMessage;
import core.mail.message.RecipientList;
import core.mail.transport.MailSender;

import datasource.DbConfig;
import datasource.DbProvider;

import model.Choice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import system.sepa.TIban;
import system.status.Status;
import system.tools.TDatabase;
import system.tools.TString;

@SuppressWarnings("rawtypes")
public final class UpdateClub {
	
	/**
	 * Values stored in GESPERRT.
	 */
	private static int BLOCK_NONE = 0;
	/**
	 * BLOCK_MANUAL is public so callers can compare against it; toString turns both it and
	 * BLOCK_CANCELLED into a name prefix.
	 */
	public static int BLOCK_MANUAL = 1;
	private static int BLOCK_CANCELLED = 2;
	
	/**
	 * A value of 0 or less means the record is not stored yet; save() fills it in from the
	 * generated key.
	 */
	public int dbId;
	
	public String offerId;
	public String firstName;
	public String lastName;
	public String company;
	public String street;
	public String country;
	public String city;
	public String email;
	public String zip;
	
	public String accountHolder;
	public String bankName;
	public String bankCode;
	public String accountNumber;
	public String iban;
	public String bic;
	
	/**
	 * The codes must stay consecutive from 0, because statusOptions stops at the first code that
	 * statusText does not know.
	 */
	private static int STATUS_OK = 0;
	private static int STATUS_WAITING_PAYMENT = 1;
	private static int STATUS_SEPA_PENDING = 2;
	private static int STATUS_SEPA_FAILED = 3;
	
	/**
	 * Holds one of the STATUS_* codes and is stored in RECHNUNG_STATUS.
	 */
	public int invoiceStatus;
	public Calendar invoiceDownload;
	public Calendar debitDate;
	
	private Calendar extensionDate;
	
	/**
	 * 0 means payment by direct debit: validate then checks phone, IBAN and BIC. The value is also
	 * sent as "zahlungsart".
	 */
	public int noDebit;
	public int blocked;
	public String remarks;
	public double amount = 0;
	
	private BigDecimal taxRate;
	
	public String program;
	public String serial;
	public Calendar registeredDate;
	public Calendar expiryDate;
	public Calendar invoiceDate;
	public String invoiceNumber;
	
	public String phone;
	public String availability;
	
	public UUID customerUuid;
	public UUID contractUuid;
	
	/**
	 * Collects every error into one Status instead of stopping at the first. The phone, IBAN and
	 * BIC checks run only when noDebit is 0.
	 */
	public final Status validate(boolean ignorePhone) {
		Status status = new Status();
		
		if (TString.isEmptyMulti(true, lastName, company))
			status.addError("Name oder Firmenname fehlt");
		
		if (TString.isEmptyMulti(false, street, zip, city))
			status.addError("Rechnungsadresse ist nicht vollständig");
		
		if (TString.isEmpty(email))
			status.addError("E-Mail-Adresse fehlt");
		
		else if (MailAddress.isValid(email) == false)
			status.addError("E-Mail-Adresse ist fehlerhaft");
		
		
		if (noDebit == 0) {
			// Because of the short-circuit, length() runs only once isEmpty is false. A
			// four-character number such as "1234" is rejected. register passes true, so this
			// check is skipped there.
			if (ignorePhone == false && (TString.isEmpty(phone) || phone.length() < 5))
				status.addError("Lastschrift erfordert Ihre gültige Telefon-Nr. zur Verifizierung");
			
			// Both TIban checks add their errors to the same status object.
			TIban.checkIban(iban, status);
			TIban.checkBic(bic, status);
		}
		
		return status;
	}
	
	/**
	 * Replaces serial with a fresh number, then merges phone, availability and the old remarks
	 * into remarks before posting. Returns false on a null reply or any reply that does not start
	 * with "OK".
	 */
	public final boolean sendOffer() {
		
		this.serial = ApiCalls.serialNumber();
		
		TextBuilder msg = new TextBuilder();
		msg.appendField("Tel: ", phone, "\n");
		msg.appendField("erreichbar: ", availability, "\n");
		msg.appendField("Sonstiges: ", remarks, null);
		
		// The field now holds the merged text, which is then sent as "bemerkungen".
		remarks = msg.toString();
		
		HttpRequest request = new HttpRequest("https://update.vendor.example/shopBestellung.php");
		fillRegistrationParams(request);
		
		
		// Only the offer request carries the offer id; register does not send it.
		request.param("id_angebote", offerId);
		
		String result = request.submit();
		if (result == null) return false;
		
		if (result.startsWith("OK")) return true;
		else return false;
		
	}
	
	public final Result register() {
		Result result = new Result();
		
		// The serial is fetched before validation, so a missing serial is reported ahead of any
		// data errors.
		serial = ApiCalls.serialNumber();
		if (serial == null) return result.error("Serien-Nr. fehlt");
		
		expiryDate = Calendar.getInstance();
		// Calendar is lenient by default, so the month overflows into the next date. For example,
		// 31 January becomes 31 February, which resolves to 3 March in a non-leap year, and
		// December rolls into January of the next year.
		expiryDate.set(Calendar.MONTH, expiryDate.get(Calendar.MONTH) + 1);
		
		// Validation runs with ignorePhone set to true, so a missing phone never blocks
		// registration.
		if (validate(true).hasErrors())
			return result.error("Registrierungsdaten unvollständig / fehlerhaft");
		
		HttpRequest request = new HttpRequest("https://update.vendor.example/registerUpdateClub.php");
		fillRegistrationParams(request);
		
		
		
		request.param("datum_ablauf", ApiCalls.formatServerDate(expiryDate));
		
		
		String response = request.send();
		// Runs before the reply is checked, so the refresh happens whatever the server answered.
		Main.refresh();
		
		if (TString.isEmpty(response))
			return result.error("keine Antwort vom Server erhalten");
		
		// "OK" is tested first. Any reply that is neither "OK" nor "ALREADY_REGISTERED" becomes a
		// generic parse error.
		if (response.startsWith("OK"))
			return result;
		
		if (response.startsWith("ALREADY_REGISTERED"))
			return result.error("bereits angemeldet");
		
		return result.error("Server-Antwort konnte nicht ausgewertet werden");
	}
	
	/**
	 * Shared by sendOffer and register, so both scripts get the same field names. noDebit is sent
	 * as its decimal text, so 1 becomes "1".
	 */
	private void fillRegistrationParams(HttpRequest request) {
		
		request.param("name", lastName);
		request.param("firma", company);
		request.param("vorname", firstName);
		request.param("strasse", street);
		request.param("plz", zip);
		request.param("ort", city);
		request.param("land", country);
		
		request.param("kontoinhaber", accountHolder);
		request.param("kontonr", accountNumber);
		request.param("blz", bankCode);
		request.param("bank", bankName);
		request.param("iban", iban);
		request.param("bic", bic);
		
		request.param("mail", email);
		
		request.param("serial", serial);
		request.param("zahlungsart", String.valueOf(noDebit));
		request.param("bemerkungen", remarks);
		
	}
	
	/**
	 * Returns null for an empty serial, for no matching row (list.get(0) throws and the catch
	 * swallows it) and for any database failure. If several rows match, the first one is returned.
	 */
	public static UpdateClub findBySerial(String serial) {
		if (TString.isEmpty(serial)) return null;
		
		String sql = "SELECT * FROM updateclub_view WHERE SERIAL='" + TDatabase.escape(serial) + "'";
		
		try {
			ArrayList list = queryList(sql);
			return (UpdateClub) list.get(0);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Binds the query to the DbConfig connection.
	 */
	private static ArrayList queryList(String sql) {
		return runQuery(sql, DbConfig.class);
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList runQuery(String sql, Class cls) {
		System.out.println(sql);
		DbCursor cr = DbProvider.open(cls);
		
		cr.execute(sql);
		
		ArrayList list = new ArrayList();
		while (cr.next()) {
			UpdateClub club = new UpdateClub();
			
			club.dbId = cr.getInt("ID");
			
			club.firstName = cr.getString("VORNAME");
			club.lastName = cr.getString("NAME");
			club.company = cr.getString("FIRMA");
			
			club.street = cr.getString("STRASSE");
			club.zip = cr.getString("PLZ");
			club.city = cr.getString("ORT");
			club.country = cr.getString("LAND");
			
			club.email = cr.getString("MAIL");
			club.accountHolder = cr.getString("KONTOINHABER");
			club.bankName = cr.getString("BANK");
			club.bankCode = cr.getString("BLZ");
			club.accountNumber = cr.getString("KONTONR");
			
			club.serial = cr.getString("SERIAL");
			club.registeredDate = cr.getCalendar("DATUM_REGISTER");
			club.expiryDate = cr.getCalendar("DATUM_ABLAUF");
			
			club.amount = cr.getDouble("BETRAG");
			club.taxRate = cr.getDecimal("STEUERSATZ");
			
			club.remarks = cr.getString("BEMERKUNGEN");
			club.debitDate = cr.getCalendar("ABBUCHUNG");
			club.extensionDate = cr.getCalendar("VERLAENGERUNG");
			club.noDebit = cr.getInt("NICHT_ABBUCHEN");
			club.blocked = cr.getInt("GESPERRT");
			
			club.program = cr.getString("PROGRAM");
			
			club.invoiceNumber = cr.getString("RECHNUNGSNR");
			club.invoiceDate = cr.getCalendar("DATUM_RECHNUNG");
			
			club.bic = cr.getString("BIC");
			club.iban = cr.getString("IBAN");
			
			club.invoiceStatus = cr.getInt("RECHNUNG_STATUS");
			club.invoiceDownload = cr.getCalendar("RECHNUNG_DOWNLOAD");
			
			club.customerUuid = cr.getUuid("uuid_kunde");
			club.contractUuid = cr.getUuid("uuid_vertrag");
			
			// Must run after all text columns are assigned. iban, bic and invoiceNumber are not
			// part of the decoded set and keep their raw values.
			club.decodeAll();
			
			list.add(club);
		}
		
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public final boolean save() {
		RecordSaver cs = new RecordSaver(dbId, "updateclub");
		
		cs.put("VORNAME", firstName);
		cs.put("NAME", lastName);
		cs.put("FIRMA", company);
		
		cs.put("STRASSE", street);
		cs.put("PLZ", zip);
		cs.put("ORT", city);
		cs.put("LAND", country);
		
		cs.put("MAIL", email);
		cs.put("KONTOINHABER", accountHolder);
		cs.put("KONTONR", accountNumber);
		cs.put("BANK", bankName);
		cs.put("BLZ", bankCode);
		
		cs.put("IBAN", iban);
		cs.put("BIC", bic);
		
		cs.put("SERIAL", serial);
		cs.putValue("DATUM_REGISTER", registeredDate);
		cs.putValue("DATUM_ABLAUF", expiryDate);
		
		cs.putValue("BETRAG", Double.valueOf(amount));
		cs.putDecimal("STEUERSATZ", taxRate, true);
		cs.put("BEMERKUNGEN", remarks);
		
		cs.putValue("ABBUCHUNG", debitDate);
		cs.putValue("VERLAENGERUNG", extensionDate);
		cs.putValue("NICHT_ABBUCHEN", Integer.valueOf(noDebit));
		cs.putValue("GESPERRT", Integer.valueOf(blocked));
		
		cs.putValue("DATUM_RECHNUNG", invoiceDate);
		cs.put("RECHNUNGSNR", invoiceNumber);
		cs.putValue("RECHNUNG_DOWNLOAD", invoiceDownload);
		cs.putValue("RECHNUNG_STATUS", Integer.valueOf(invoiceStatus));
		
		cs.putValue("uuid_kunde", customerUuid);
		cs.putValue("uuid_vertrag", contractUuid);
		
		cs.setConnection(DbProvider.open(DbConfig.class));
		
		SaveResult result = cs.save();
		
		// The generated id is taken before the final check, so a new record counts as saved once
		// it has a key.
		if (result.isSuccess() && dbId <= 0)
			this.dbId = result.generatedId();
		
		if (dbId <= 0 || result.isSuccess() == false) return false;
		else return true;
	}
	
	public static UpdateClub findById(int id) {
		return findByIdWith(id, DbConfig.class);
	}
	
	@SuppressWarnings("unchecked")
	private static UpdateClub findByIdWith(int id, Class cls) {
		if (id <= 0) return null;
		
		String sql = "SELECT * FROM updateclub_view WHERE ID=" + id;
		
		try {
			ArrayList list = runQuery(sql, cls);
			return (UpdateClub) list.get(0);
		} catch (Exception e) {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void deleteById(int id) {
		if (id <= 0) return;
		
		DbCursor cr = DbProvider.open(DbConfig.class);
		
		String sql = "DELETE FROM updateclub WHERE ID=" + id;
		
		cr.execute(sql);
	}
	
	/**
	 * Copies the fields into an array in a fixed order, decodes each entry in place, and writes
	 * the entries back by index. Adding a field means updating both the array and the index list
	 * so the positions still match.
	 */
	private void decodeAll() {
		String[] strs = new String[] {
			firstName,lastName,company,street,zip,city,country,email,accountHolder,bankName,bankCode,accountNumber,
			serial,remarks,program
		};
		
		int i = 0;
		for (String item : strs) {
			strs[i] = TextCodec.decode(item);
			i++;
		}
		
		firstName = strs[0];
		lastName = strs[1];
		company = strs[2];
		street = strs[3];
		zip = strs[4];
		city = strs[5];
		country = strs[6];
		email = strs[7];
		accountHolder = strs[8];
		bankName = strs[9];
		bankCode = strs[10];
		accountNumber = strs[11];
		serial = strs[12];
		remarks = strs[13];
		program = strs[14];
		
	}

	/**
	 * Maps the stored program code to a display name and returns unknown codes unchanged. program
	 * must not be null, since equals is called on it.
	 */
	private String programName() {
		if (program.equals("Mailer"))
			return "Termin-/Kontaktverwaltung";
		else if (program.equals("Collector"))
			return "Sammlerscout";
		else if (program.equals("VerwaltungBusiness"))
			return "VerwaltungBusiness";
		else if (program.equals("Verein"))
			return "Vereinsverwaltung";
		else if (program.equals("Breeder"))
			return "Züchter-/Halter-Software";
		
		return program;
	}

	/**
	 * Returns null, not an empty list, when ids is null or empty. The query is built on the
	 * updateclub table instead of the view.
	 */
	public static ArrayList findByIds(ArrayList ids, String s) {
		if (ids == null || ids.isEmpty())
			return null;
		
		QueryBuilder qb = new QueryBuilder("updateclub");
		qb.whereIn("ID", ids, false);
		
		String sql = qb.toSql();
		
		return runQuery(sql, DbConfig.class);
	}

	/**
	 * Nests two concat calls: the inner one joins lastName and firstName with ", ", and the outer
	 * one joins company with that result using " / ".
	 */
	private String displayName() {
		return TString.concat(company, " / ", TString.concat(lastName, ", ", firstName, null), null);
	}
	
	@Override
	public final String toString() {
		String result = displayName();
		
		if (blocked == BLOCK_MANUAL)
			result = "[GESPERRT] " + result;
		else if (blocked == BLOCK_CANCELLED)
			result = "[GEKÜNDIGT] " + result;
		
		return result;
	}

	/**
	 * Its output is the body of the first dialog in blockMembership.
	 */
	public final String buildReport() {
		ReportBuilder rb = new ReportBuilder(3);
		rb.heading(displayName());
		
		rb.row("Konto", accountNumber);
		rb.row("BLZ", bankCode);
		rb.row("Bank", bankName);
		rb.row("IBAN", iban);
		rb.row("BIC", bic);
		rb.row("Land", country);
		rb.separator();
		
		rb.row("Programm", programName());
		rb.row("Angemeldet", ApiCalls.formatDate(registeredDate));
		rb.row("Ablauf", ApiCalls.formatDate(expiryDate));
		
		return rb.build();
	}
	
	/**
	 * A cancel in either dialog returns false without saving. If "Ab sofort" was picked before the
	 * second dialog is cancelled, the in-memory expiryDate has already been moved to now.
	 */
	public final boolean blockMembership() {
		String title = "Updateclub-Mitglied sperren";
		
		OptionDialog dlg1 = new OptionDialog(title, buildReport(), 3);
		dlg1.addOption(1, null, "Auslaufen",
			"Mitgliedschaft läuft zum Ende des bereits bezahlten Zeitraums aus: " +
			ApiCalls.formatDate(expiryDate) + "\n" +
			"Danach erfolgt keine Verlängerung mehr."
		
		);
		
		dlg1.addOption(2, null, "Ab sofort", "Mitglied ab sofort sperren");
		dlg1.addCancelOption("Mitglied doch nicht sperren");
		
		int selected = dlg1.show();
		if (selected == -1) return false;
		
		Calendar c = Calendar.getInstance();
		
		// The same timestamp c serves as the new expiry date and as the date written into remarks.
		if (selected == 2) expiryDate = c;
		
		OptionDialog dialog = new OptionDialog(title, "Grund für Sperrung", 1);
		dialog.addOption(1, null, "Hat gekündigt",
				"Der Kunde hat selbst gekündigt.\nKündigungsbestätigung wird verschickt.");
		
		dialog.addOption(2, null, "Sperrung", "Die Sperrung erfolgt von unserer Seite (z.B. wegen nicht erfolgter Zahlung)");
		dialog.addCancelOption("Doch nicht sperren");
		
		int code = dialog.show();
		if (code == -1) return false;
		
		if (code == 1) {
			//CANCELLED
			blocked = BLOCK_CANCELLED;
			// Overwrites any earlier remarks instead of appending to them.
			remarks = "Kündigung durch Kunde am " + ApiCalls.formatDate(c);
			
			MailMessage mail = new MailMessage(2);
			
			MailAddress recipient = new MailAddress(null, email);
			
			// The mail is built only when the address passes the check against the current
			// account. If it fails, blocking still goes ahead without a mail.
			if (recipient.check(MailAccount.current())) {
				RecipientList content = new RecipientList();
				content.add(recipient);
				content.build();
				
				mail.recipients = content.addresses;
				
				TextBuilder msg = new TextBuilder();
				msg.appendLine("Sehr geehrter Kunde,\n");
				msg.appendLine("hiermit bestätigen wir Ihre Kündigung.");
				msg.appendLine("Ihre Updateclub-Mitgliedschaft endet zum unten genannten Termin.");
				
				TextBuilder info = new TextBuilder();
				info.appendLine("Programm: " + programName());
				info.appendLine("Serien-Nr.: " + Serial.formatSerial(serial));
				info.appendLine("angemeldet am " + ApiCalls.formatDate(registeredDate));
				// Shows the expiry chosen in the first dialog. After "Ab sofort" this is today's
				// date.
				info.appendLine("bereits bezahlter Zeitraum bzw. kostenloser Testzeitraum endet am " + ApiCalls.formatDate(expiryDate));
				
				msg.appendLine("\n" + info.toString());
				
				msg.appendLine("Mitglieds-Nr.: " + dbId + "\n");
				
				msg.appendLine("Mit freundlichen Grüßen");
				msg.appendLine("Beispielfirma Vertrieb");
				
				// the mail body is sent as HTML
				String body = msg.toString();
				// The body goes out as HTML, so newlines are turned into <br> tags.
				if (body != null)
					mail.htmlBody = body.replace("\n", "<br>");
				
				mail.subject = "Kuendigung Updateclub";
				Result result = MailSender.send(mail);
				// afterSend runs only when sending succeeded. A failed send does not stop the
				// block from being saved.
				if (result.isSuccess())
					MailSender.afterSend(MailAccount.current());
			}
			
		} else if (code == 2) {
			blocked = BLOCK_MANUAL;
			remarks = "manuell gesperrt am " + ApiCalls.formatDate(c);
		}
		
		// The result of save() is ignored, so the method reports true even when the save fails.
		save();
		
		return true;
	}

	/**
	 * Returns null for any code outside 0 to 3.
	 */
	public static String statusText(int status) {
		if (status == STATUS_OK)
			return "OK";
		
		if (status == STATUS_WAITING_PAYMENT)
			return "Warten auf Zahlungseingang";
		
		if (status == STATUS_SEPA_PENDING)
			return "SEPA-Lastschrift in Bearbeitung";
		
		if (status == STATUS_SEPA_FAILED)
			return "SEPA-Lastschrift konnte nicht ausgeführt werden";
		
		return null;
	}
	
	/**
	 * Counts up from 0 until statusText returns null, which currently yields four Choice entries
	 * for codes 0 to 3.
	 */
	public static ArrayList statusOptions() {
		ArrayList list = new ArrayList();
		
		int status = 0;
		while (true) {
			String text = statusText(status);
			if (text != null) {
				list.add(new Choice(status, text));
				status++;
			} else break;
		}
		
		return list;
	}

	/**
	 * Returns null when there is no invoice date or when it falls before the cutoff. Otherwise it
	 * downloads document type "1" for this serial.
	 */
	public final String downloadInvoice(boolean silent) {
		// only invoices from the cutoff date on can be downloaded
		Calendar cMin = ApiCalls.createDate(2014, 2, 1);
		// The dates are compared as epoch milliseconds, so an invoice dated exactly at the cutoff
		// instant is still allowed.
		if (invoiceDate == null || invoiceDate.getTimeInMillis() < cMin.getTimeInMillis()) {
			return null;
		}
		
		HttpRequest request = new HttpRequest("https://update.vendor.example/dlDoc.php");
		
		request.param("serial", serial);
		request.param("typ", "1");
		
		return request.download();
	}
	
}
