package core.mail.message;

import jakarta.mail.internet.InternetAddress;

import settings.MailAccount;
import system.tools.TString;

/**
 * An e-mail address with an optional display name.
 */
public final class MailAddress {

    public final String name;
    public final String address;

    public MailAddress(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public static boolean isValid(String address) {
        if (TString.isEmpty(address) || !address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return false;
        }
        try {
            new InternetAddress(address, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * true when the address is valid and the account can send (has a server and a sender).
     */
    public boolean check(MailAccount account) {
        return isValid(address) && account != null && account.host != null && isValid(account.from);
    }

    public InternetAddress toInternetAddress() throws Exception {
        return new InternetAddress(address, name, "UTF-8");
    }
}
