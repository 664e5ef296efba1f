/*
 * Builds a MIME message from a MailMessage and sends it through the current MailAccount's session
 * and transport, reporting the outcome in a Result rather than by exception. afterSend is a
 * separate step that closes the account's connection; send does not call it.
 */
package core.mail.transport;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import Tools.common.Result;
import core.mail.message.MailAddress;
import core.mail.message.MailMessage;
import settings.MailAccount;

/**
 * Sends mails over SMTP with the current mail account.
 */
public final class MailSender {

    public static Result send(MailMessage mail) {
        Result result = new Result();
        MailAccount account = MailAccount.current();
        if (account == null) {
            return result.error("Kein E-Mail-Konto eingerichtet");
        }
        // Recipients are used as given, without validation or deduplication.
        if (mail.recipients == null || mail.recipients.isEmpty()) {
            return result.error("Kein Empfänger");
        }
        try {
            MimeMessage message = new MimeMessage(account.session());
            message.setFrom(new InternetAddress(account.from));
            for (MailAddress a : mail.recipients) {
                message.addRecipient(Message.RecipientType.TO, a.toInternetAddress());
            }
            message.setSubject(mail.subject, "UTF-8");
            // Format 2 sends the body as text/html, and any other value as text/plain, whatever
            // the field's name suggests.
            message.setText(mail.htmlBody, "UTF-8", mail.format == 2 ? "html" : "plain");
            message.saveChanges();
            // Sends to every address set on the message, all of them as TO recipients.
            account.transport().sendMessage(message, message.getAllRecipients());
            return result;
        } catch (Exception e) {
            // Any failure in address parsing, message building or the transport becomes a failed
            // Result with the exception's message.
            return result.error("E-Mail konnte nicht gesendet werden: " + e.getMessage());
        }
    }

    /**
     * Closes the account's connection after sending.
     */
    public static void afterSend(MailAccount account) {
        account.close();
    }
}
