package settings;

import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.Transport;

import Control.Settings;

/**
 * The SMTP account the program sends with, from the settings (MailHost, MailPort, MailUser,
 * MailPassword, MailFrom).
 */
public final class MailAccount {

    public final String host;
    public final int port;
    public final String user;
    public final String password;
    public final String from;
    /** The open connection between MailSender.send and afterSend. */
    private Transport transport;

    private MailAccount() {
        host = Settings.get("MailHost");
        port = Integer.parseInt(Settings.get("MailPort") == null ? "25" : Settings.get("MailPort"));
        user = Settings.get("MailUser");
        password = Settings.get("MailPassword");
        from = Settings.get("MailFrom");
    }

    private static MailAccount current;

    /**
     * The account of the settings; null when no mail server is set.
     */
    public static synchronized MailAccount current() {
        if (current == null && Settings.get("MailHost") != null) {
            current = new MailAccount();
        }
        return current;
    }

    public Session session() {
        Properties p = new Properties();
        p.put("mail.smtp.host", host);
        p.put("mail.smtp.port", String.valueOf(port));
        p.put("mail.smtp.auth", String.valueOf(user != null));
        return Session.getInstance(p);
    }

    /**
     * The account's connection, opened when needed.
     */
    public synchronized Transport transport() throws Exception {
        if (transport == null || !transport.isConnected()) {
            transport = session().getTransport("smtp");
            transport.connect(host, port, user, password);
        }
        return transport;
    }

    public synchronized void close() {
        try {
            if (transport != null) {
                transport.close();
            }
        } catch (Exception e) {
            // closed already
        }
        transport = null;
    }
}
