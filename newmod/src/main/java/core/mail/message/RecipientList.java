package core.mail.message;

import java.util.ArrayList;

/**
 * The recipients of a mail; build() fills addresses with the valid ones, each once.
 */
public final class RecipientList {

    private final ArrayList<MailAddress> list = new ArrayList<>();
    public ArrayList<MailAddress> addresses = new ArrayList<>();

    public void add(MailAddress address) {
        list.add(address);
    }

    public void build() {
        addresses = new ArrayList<>();
        for (MailAddress a : list) {
            if (MailAddress.isValid(a.address) && addresses.stream().noneMatch(x -> x.address.equalsIgnoreCase(a.address))) {
                addresses.add(a);
            }
        }
    }
}
