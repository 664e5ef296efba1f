package core.mail.message;

import java.util.ArrayList;

/**
 * A mail to send: its recipients, subject and HTML body.
 */
public final class MailMessage {

    /** 1: plain text, 2: HTML */
    public final int format;
    public ArrayList<MailAddress> recipients = new ArrayList<>();
    public String subject;
    public String htmlBody;

    public MailMessage(int format) {
        this.format = format;
    }
}
