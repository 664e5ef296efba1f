/*
 * Fetches an eBay account's seller orders through the Trading API GetOrders call, page by page,
 * and stores each order and its transactions as EbayOrder and EbayTransaction records, updating
 * records found by eBay id and creating the rest. Order ids added before fetchOrders restrict the
 * call to those orders; with none added, no id filter is sent. The static fetchBuyerDetails
 * separately calls GetUser for an already stored order and saves the buyer's name and registration
 * address on it. Failures are collected in the Status passed in, and comparing its error count
 * before and after a lookup tells whether that lookup failed.
 */
package newmod.ebay;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.GetOrdersCall;
import com.ebay.sdk.call.GetUserCall;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.GetOrdersResponseType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.OrderIDArrayType;
import com.ebay.soap.eBLBaseComponents.OrderStatusCodeType;
import com.ebay.soap.eBLBaseComponents.OrderType;
import com.ebay.soap.eBLBaseComponents.PaginationType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.TradingRoleCodeType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.ebay.soap.eBLBaseComponents.UserType;

import common.ebay.api.ApiCalls;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;

import newmod.ebay2.EbayAccount;
import newmod.ebay2.EbayDataSource;
import newmod.ebay2.EbayOrder;
import newmod.ebay2.EbayTransaction;

import system.status.Status;
import system.status.StatusItem;
import system.tools.TCal;
import system.tools.TString;
import system.ui.wait.WaitTask;

public final class OrderSync {
    
    /**
     * Supplies the ApiContext for the calls and the uuid set on newly created orders; when it is
     * null, fetchOrders returns false before any call is made.
     */
    private final EbayAccount account;
    /**
     * When it is empty, no order id filter is set.
     */
    private final ArrayList<String> orderIds = new ArrayList<>();
    
    public OrderSync(EbayAccount acc) {
        this.account = acc;
    }
    
    /**
     * Ids accumulate across calls and are neither de-duplicated nor cleared here, so a reused
     * instance keeps filtering by every id added earlier.
     */
    public final void addOrderId(String orderId) {
        this.orderIds.add(orderId);
    }
    
    /**
     * Returns false only when there is no account or no ApiContext; once the call has been built
     * it returns true regardless of what fetchPages reports, so callers must inspect Status for
     * API and save errors.
     */
    public final boolean fetchOrders(WaitTask task, Status status) {
        if (this.account == null) {
            return false;
        } else {
            ApiContext apiContext = this.account.getApiContext(status);
            if (apiContext == null) {
                return false;
            } else {
                GetOrdersCall getOrdersCall = new GetOrdersCall(apiContext);
                // RETURN_ALL makes the response include the transactions, buyer, shipping and
                // payment data that saveOrder reads.
                getOrdersCall.setDetailLevel(new DetailLevelCodeType[]{DetailLevelCodeType.RETURN_ALL});
                int count = this.orderIds.size();
                // The id filter is set only when ids were added; for example, two added ids become
                // an array of length 2 set as OrderIDArray.
                if (count > 0) {
                    String[] arr = new String[count];
                    this.orderIds.toArray(arr);
                    OrderIDArrayType orderIDArrayType = new OrderIDArrayType();
                    orderIDArrayType.setOrderID(arr);
                    getOrdersCall.setOrderIDArray(orderIDArrayType);
                }
                getOrdersCall.setOrderStatus(OrderStatusCodeType.ALL);
                getOrdersCall.setOrderRole(TradingRoleCodeType.SELLER);
                Calendar cal;
                // Each time filter is applied only when TCal.toCalendar yields a Calendar;
                // otherwise that bound is left unset on the call.
                if ((cal = TCal.toCalendar(null)) != null) {
                    getOrdersCall.setCreateTimeFrom(cal);
                }
                Calendar createTimeTo;
                if ((createTimeTo = TCal.toCalendar(null)) != null) {
                    getOrdersCall.setCreateTimeTo(createTimeTo);
                }
                if ((cal = TCal.toCalendar(null)) != null) {
                    getOrdersCall.setModTimeFrom(cal);
                }
                if ((cal = TCal.toCalendar(null)) != null) {
                    getOrdersCall.setModTimeTo(createTimeTo);
                }
                fetchPages(getOrdersCall, null, status);
            }
        }
        return true;
    }

    /**
     * Requests pages of 100 orders, numbered from 1, until the response's HasMoreOrders is false;
     * for example, 250 matching orders take pages 1, 2 and 3 with 100, 100 and 50 orders. Returns
     * true once at least one page has been fully processed. An exception ends the loop and is
     * recorded in Status, and result keeps the value it had before the failing page.
     */
    private boolean fetchPages(GetOrdersCall getOrdersCall, WaitTask task, Status status) {
        boolean result = false;
        try {
            boolean hasMore = true;
            int page = 0;
            while(hasMore) {
                if (page > 1) {
                    if (task != null) {
                        task.updateMessage("Nächster Block wird abgerufen (Block "+page+")");
                        task.updateProgress(0L, 0L);
                    }
                }
                page++;
                PaginationType pt = new PaginationType();
                pt.setPageNumber(page);
                pt.setEntriesPerPage(100);
                getOrdersCall.setPagination(pt);
                OrderType[] orders = getOrdersCall.getOrders();
                // HasMoreOrders is only available on the raw response object, not in the array
                // returned by getOrders().
                GetOrdersResponseType response = (GetOrdersResponseType)getOrdersCall.getResponseObject();
                hasMore = response.isHasMoreOrders();
                long count = orders.length;
                status.addInfo(count + " Orders erhalten");
                System.out.println("Anzahl Orders: "+count);
                // Progress counts orders within the current page only and restarts at 0 for each
                // page.
                long progress = 0;
                for (OrderType o : orders) {
                    if (task != null) {
                        // Cancellation is checked before each order, so orders saved earlier in
                        // the page remain saved.
                        if (task.isCanceledByUser()) {
                            return false;
                        }
                        progress++;
                        task.updateProgress(progress, count);
                    }
                    // The result of saveOrder is not checked; a failed save shows up only as an
                    // error in Status.
                    saveOrder(o, this.account, status);
                }
                result = true;
            }
        } catch (Exception e) {
            status.addError(new StatusItem(null, "exception at GetOrders-Call", null, e));
        }
        // Runs after the loop whether it finished normally or ended with an exception.
        ApiCalls.afterCall(getOrdersCall);
        return result;
    }
    
    /**
     * Inserts or updates one order, then each of its transactions. loadByOrderId returns null both
     * when nothing is found and when the lookup fails, so the error count taken before the lookup
     * tells the two apart. Returns false if the order or any transaction could not be saved.
     */
    private boolean saveOrder(OrderType orderType, EbayAccount acc, Status status) {
        String orderId = orderType.getOrderID();
        int errorCount = status.errors.size();
        EbayOrder order = EbayOrder.loadByOrderId(orderId, status);
        if (status.errors.size() > errorCount) {
            return false;
        }
        boolean isExisting = order != null;
        // Only new records get the account uuid; an existing order keeps the account it was stored
        // under.
        if (!isExisting) {
            order = new EbayOrder();
            order.accountUuid = acc.uuid;
            order.orderId = orderId;
        }
        order.orderId = orderType.getOrderID();
        // Buyer id, email and alias pass through TString.getString with the stored value as the
        // second argument, while dates, statuses and amounts are overwritten directly.
        order.userId = TString.getString(orderType.getBuyerUserID(), order.userId);
        order.createdTime = TCal.toZonedDateTime(orderType.getCreatedTime());
        order.lastModifiedTime = TCal.toZonedDateTime(orderType.getCheckoutStatus().getLastModifiedTime());
        order.paidTime = TCal.toZonedDateTime(orderType.getPaidTime());
        order.orderStatus = orderType.getOrderStatus().name();
        order.checkoutStatus = orderType.getCheckoutStatus().getStatus().name();
        //Buyer E-Mail
        TransactionType transaction = orderType.getTransactionArray().getTransaction(0);
        UserType user = transaction.getBuyer();
        String buyerEmail = user.getEmail();
        // A value without an '@' is set to null before the merge, so, for example, a buyer email
        // without an '@' is not used as a new value.
        if (!TString.containsIgnoreCase(buyerEmail, "@")) buyerEmail = null;
        order.email = TString.getString(buyerEmail, order.email);
        String buyerAlias = user.getStaticAlias();
        if (!TString.containsIgnoreCase(buyerAlias, "@")) buyerAlias = null;
        order.staticAlias = TString.getString(buyerAlias, order.staticAlias);
        AddressType at = orderType.getShippingAddress();
        // When an address is present, every field is overwritten, including with nulls from the
        // API; when it is absent, the stored address stays.
        if (at != null) {
            order.shippingName = at.getName();
            order.shippingStreet1 = at.getStreet1();
            order.shippingStreet2 = at.getStreet2();
            order.shippingPostalCode = at.getPostalCode();
            order.shippingCityName = at.getCityName();
            order.shippingCountry = at.getCountryName();
        } 
        // Only the first shipping service option is used for cost and service name.
        ShippingServiceOptionsType sso = orderType.getShippingDetails().getShippingServiceOptions(0);
        if (sso != null) {
            order.shippingCost = BigDecimal.valueOf(sso.getShippingServiceCost().getValue());
            order.shippingService = sso.getShippingService();
        }
        // BigDecimal.valueOf(double) goes through the double's shortest string form, so 19.99
        // becomes 19.99 rather than its long binary expansion.
        order.total = BigDecimal.valueOf(orderType.getTotal().getValue());
        order.amountPaid = BigDecimal.valueOf(orderType.getAmountPaid().getValue());
        order.currency = orderType.getTotal().getCurrencyID().name();
        order.localOrderUpdated = ZonedDateTime.now();
        boolean result;
        // Transactions are processed only after the order has been saved, and new ones are linked
        // to it through order.uuid.
        if (!order.save(EbayDataSource.DB_CONF, status)) {
            status.addError(new StatusItem("EbayVerkauf konnte nicht gespeichert werden", orderId));
            result = false;
        } else {
            result = true;
            for (TransactionType tt : orderType.getTransactionArray().getTransaction()) {
                boolean tres;
                //----- Save Transaction -----//
                String tId = tt.getTransactionID();
                // Same error-count check as for the order: it separates a failed lookup from a
                // transaction that is simply not yet stored.
                int tErrorCount = status.errors.size();
                EbayTransaction eTrans = EbayTransaction.loadByTransactionId(tId, status);
                if (status.errors.size() > tErrorCount) {
                    tres = false;
                } else {
                    boolean isExist = eTrans != null;
                    if (!isExist) {
                        eTrans = new EbayTransaction();
                        // Existing transactions keep their orderUuid; only new ones are attached
                        // to this order.
                        eTrans.orderUuid = order.uuid;
                    }
                    eTrans.transactionId = tt.getTransactionID();
                    eTrans.quantity = tt.getQuantityPurchased();
                    eTrans.price = BigDecimal.valueOf(tt.getTransactionPrice().getValue());
                    ItemType item = tt.getItem();
                    eTrans.itemId = item.getItemID();
                    eTrans.title = item.getTitle();
                    eTrans.sku = item.getSKU();
                    eTrans.localUpdated = ZonedDateTime.now();
                    tres = eTrans.save(EbayDataSource.DB_CONF, status);
                }
                // One failed transaction sets the overall result to false, but the loop continues
                // with the remaining transactions.
                if (!tres) {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /**
     * GetUser is called with both the stored buyer user id and an item id taken from one of the
     * order's stored transactions, so at least one transaction must exist. hasErrors covers the
     * whole Status, so errors already recorded before this call also make it return false. Returns
     * true only when the order save succeeds; exceptions are printed to stderr rather than added
     * to Status.
     */
    public static boolean fetchBuyerDetails(EbayAccount account, EbayOrder order, Status status) {
        boolean result = false;
        if (account != null && order != null) {
            String itemId = EbayTransaction.findItemId(order.uuid, status);
            if (status.hasErrors()) {
                result = false;
            } else if (TString.isEmpty(itemId)) {
                status.addError("itemId for getUserCall missing");
                result = false;
            } else {
                ApiContext apiContext = account.getApiContext(status);
                if (apiContext == null) {
                    result = false;
                } else {
                    GetUserCall call = new GetUserCall(apiContext);
                    call.setDetailLevel(new DetailLevelCodeType[]{DetailLevelCodeType.RETURN_ALL});
                    call.setUserID(order.userId);
                    call.setItemID(itemId);

                    try {
                        UserType user = call.getUser();
                        // When no user comes back, the order is still saved without new buyer
                        // data.
                        if (user != null) {
                            order.buyerLastName = TString.getString(user.getUserLastName(), order.buyerLastName);
                            order.buyerFirstName = TString.getString(user.getUserFirstName(), order.buyerFirstName);
                            AddressType address = user.getRegistrationAddress();
                            if (address != null) {
                                order.buyerStreet = TString.getString(address.getStreet(), order.buyerStreet);
                                order.buyerPostalCode = TString.getString(address.getPostalCode(), order.buyerPostalCode);
                                order.buyerCityName = TString.getString(address.getCityName(), order.buyerCityName);
                                order.buyerCountry = TString.getString(address.getCountryName(), order.buyerCountry);
                            }
                            order.localBuyerUpdated = ZonedDateTime.now();
                        }
                        boolean saved = order.save(EbayDataSource.DB_CONF, status);
                        if (saved) {
                            result = true;
                        }
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                    // Runs whether or not the call or save threw an exception.
                    ApiCalls.afterCall(call);
                }
            }
        }
        return result;
    }
    
}
