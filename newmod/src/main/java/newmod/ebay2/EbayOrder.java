/*
 * A stored eBay order, one row of ebay_orders mapped field by field through EbayRecord. Lookups go
 * by eBay's order ID or by the row uuid and return null when nothing matches. save stamps
 * localCreated before the first write and then stores every public field.
 */
package newmod.ebay2;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.UUID;

import system.db.DbConf;
import system.status.Status;

/**
 * An eBay order as fetched and stored (table ebay_orders).
 */
public final class EbayOrder extends EbayRecord {

    private static final String TABLE = "ebay_orders";

    /**
     * The uuid of the owning account row; EbayRecord.load turns the stored value back into a UUID
     * through its string form.
     */
    public UUID accountUuid;
    public String orderId;
    public String userId;
    /**
     * All ZonedDateTime fields are read from timestamps as UTC by EbayRecord.load.
     */
    public ZonedDateTime createdTime;
    public ZonedDateTime lastModifiedTime;
    public ZonedDateTime paidTime;
    public String orderStatus;
    public String checkoutStatus;
    public String email;
    public String staticAlias;
    public String buyerLastName;
    public String buyerFirstName;
    public String buyerStreet;
    public String buyerPostalCode;
    public String buyerCityName;
    public String buyerCountry;
    public String shippingName;
    public String shippingStreet1;
    public String shippingStreet2;
    public String shippingPostalCode;
    public String shippingCityName;
    public String shippingCountry;
    public String shippingService;
    public BigDecimal shippingCost;
    public BigDecimal total;
    public BigDecimal amountPaid;
    public String currency;
    /** first fetched */
    public ZonedDateTime localCreated;
    /**
     * Unlike localCreated, save never sets this or localBuyerUpdated.
     */
    public ZonedDateTime localOrderUpdated;
    public ZonedDateTime localBuyerUpdated;

    /**
     * If several rows share the order ID, the first row returned wins.
     */
    public static EbayOrder loadByOrderId(String orderId, Status status) {
        return loadOne(EbayOrder.class, TABLE, "order_id", orderId, status);
    }

    public static EbayOrder loadByUuid(UUID uuid, Status status) {
        return loadOne(EbayOrder.class, TABLE, "uuid", uuid, status);
    }

    public boolean save(Class<? extends DbConf> dbConf, Status status) {
        // uuid is null only before the first save, because EbayRecord.save assigns one.
        // localCreated is therefore stamped once, and later saves write back whatever value it
        // holds.
        if (uuid == null) {
            localCreated = ZonedDateTime.now();
        }
        return save(dbConf, TABLE, status);
    }
}
