/*
 * Fetches eBay's official time with GeteBayOfficialTimeCall and logs the outcome of calls.
 * afterCall appends a line with a timestamp, the call name and the Ack, followed by any error
 * entries, to the program's log file. getEbayTime runs afterCall in a finally block, so the
 * attempt is logged whether it succeeds or throws.
 */
package common.ebay.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;

import com.ebay.sdk.ApiCall;
import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.GeteBayOfficialTimeCall;
import com.ebay.soap.eBLBaseComponents.AbstractResponseType;
import com.ebay.soap.eBLBaseComponents.ErrorType;

import newmod.ebay2.EbayAccount;
import system.global.Global;
import system.status.Status;
import system.status.StatusItem;
import system.tools.TCal;

/**
 * Calls to eBay's Trading API that several screens use.
 */
public final class ApiCalls {

    /**
     * eBay's current time, through the account's context; null with the error in the status.
     */
    public static ZonedDateTime getEbayTime(EbayAccount account, Status status) {
        ApiContext context = account.getApiContext(status);
        if (context == null) {
            // No call is made without a context, so nothing is logged here.
            return null;
        }
        GeteBayOfficialTimeCall call = new GeteBayOfficialTimeCall(context);
        try {
            return TCal.toZonedDateTime(call.geteBayOfficialTime());
        } catch (Exception e) {
            // Any exception from the call or from the time conversion becomes a status error
            // instead of propagating.
            status.addError(new StatusItem(null, "Fehler bei GeteBayOfficialTime", null, e));
            return null;
        } finally {
            afterCall(call);
        }
    }

    /**
     * Writes the call's name and eBay's Ack, with the errors and warnings it sent, to the
     * program's log.
     */
    public static void afterCall(ApiCall call) {
        StringBuilder b = new StringBuilder(ZonedDateTime.now().toString()).append(' ')
                .append(call.getClass().getSimpleName().replaceFirst("Call$", ""));
        AbstractResponseType response = call.getResponseObject();
        // Without a response object, the line says so in place of an Ack, and no errors are
        // listed.
        b.append(": ").append(response == null ? "keine Antwort" : response.getAck());
        if (response != null && response.getErrors() != null) {
            for (ErrorType e : response.getErrors()) {
                b.append("\n  ").append(e.getSeverityCode()).append(' ').append(e.getErrorCode())
                        .append(": ").append(e.getLongMessage() != null ? e.getLongMessage() : e.getShortMessage());
            }
        }
        try {
            Path log = Global.get().getLogFilePath();
            // Creates the log folder if needed; if the path has no parent, the exception is caught
            // like any other write failure.
            Files.createDirectories(log.getParent());
            Files.writeString(log, b.append('\n'), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            // When the log cannot be written, the entry still goes to standard error, and the
            // caller is never interrupted by logging.
            System.err.println(b);
        }
    }
}
