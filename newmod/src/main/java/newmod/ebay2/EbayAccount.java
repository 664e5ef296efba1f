package newmod.ebay2;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.UUID;

import com.ebay.sdk.ApiAccount;
import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiLogging;

import Control.Settings;
import system.db.DbConf;
import system.status.Status;
import system.tools.TCal;
import system.tools.TString;

/**
 * An eBay seller account with its sign-in token (table ebay_accounts).
 */
public final class EbayAccount extends EbayRecord {

    private static final String TABLE = "ebay_accounts";

    public String name;
    public String userId;
    public String place;
    public String token;
    public ZonedDateTime tokenExpires;
    public String paypalEmail;
    public boolean sandbox;

    public static ArrayList<EbayAccount> loadAll(Status status) {
        return load(EbayAccount.class, TABLE, "1 = 1 ORDER BY name", status);
    }

    public static EbayAccount loadByUuid(UUID uuid, Status status) {
        return loadOne(EbayAccount.class, TABLE, "uuid", uuid, status);
    }

    public boolean save(Class<? extends DbConf> dbConf, Status status) {
        return save(dbConf, TABLE, status);
    }

    /**
     * true when a token is present and not expired; else the reason goes into the status.
     */
    public boolean validateToken(Status status) {
        if (TString.isEmpty(token)) {
            status.addError("Es ist noch kein Anmelde-Token vorhanden.");
            return false;
        }
        if (tokenExpires != null && tokenExpires.isBefore(ZonedDateTime.now())) {
            status.addError("Das Anmelde-Token ist am " + TCal.toStringSec(tokenExpires) + " abgelaufen.");
            return false;
        }
        return true;
    }

    public String getRuName() {
        return Settings.get("ebay.RuName");
    }

    /**
     * The SDK context with the application's keys and the API address of this account, without
     * a token (for the sign-in calls).
     */
    public ApiContext getApiContextNoToken() {
        ApiContext context = new ApiContext();
        ApiAccount apiAccount = new ApiAccount();
        apiAccount.setDeveloper(Settings.get("ebay.DevId"));
        apiAccount.setApplication(Settings.get("ebay.AppId"));
        apiAccount.setCertificate(Settings.get("ebay.CertId"));
        context.getApiCredential().setApiAccount(apiAccount);
        context.setApiServerUrl(Settings.get(sandbox ? "ebay.ApiUrlSandbox" : "ebay.ApiUrl"));
        ApiLogging logging = new ApiLogging();
        logging.setLogSOAPMessages(false);
        context.setApiLogging(logging);
        return context;
    }

    /**
     * The SDK context with the account's token; null with the reason in the status when the
     * token is not usable.
     */
    public ApiContext getApiContext(Status status) {
        if (!validateToken(status)) {
            return null;
        }
        ApiContext context = getApiContextNoToken();
        context.getApiCredential().seteBayToken(token);
        return context;
    }

    @Override
    public String toString() {
        return name;
    }
}
