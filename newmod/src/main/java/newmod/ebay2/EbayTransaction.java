/*
 * One stored line of an eBay order, a row of ebay_transactions linked to its order through
 * orderUuid and mapped by EbayRecord. Lookups go by eBay's transaction ID, or by order to find an
 * item ID; save writes every public field.
 */
package newmod.ebay2;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.UUID;

import system.db.DbConf;
import system.status.Status;

/**
 * One item line of an eBay order (table ebay_transactions).
 */
public final class EbayTransaction extends EbayRecord {

    private static final String TABLE = "ebay_transactions";

    public UUID orderUuid;
    public String transactionId;
    /**
     * A wrapper type, so a SQL NULL loads as null instead of being skipped as it would be for an
     * int.
     */
    public Integer quantity;
    public BigDecimal price;
    public String itemId;
    public String title;
    public String sku;
    public ZonedDateTime localUpdated;

    public static EbayTransaction loadByTransactionId(String transactionId, Status status) {
        return loadOne(EbayTransaction.class, TABLE, "transaction_id", transactionId, status);
    }

    /**
     * The item id of one of the order's transactions; null when it has none.
     */
    public static String findItemId(UUID orderUuid, Status status) {
        // There is no ORDER BY, so when several lines carry an item ID, which one comes first is
        // up to the database.
        ArrayList<EbayTransaction> list = load(EbayTransaction.class, TABLE, "order_uuid = ? AND item_id IS NOT NULL", status, orderUuid);
        return list.isEmpty() ? null : list.get(0).itemId;
    }

    public boolean save(Class<? extends DbConf> dbConf, Status status) {
        return save(dbConf, TABLE, status);
    }
}
