/*
 * Gathers the constants BillingService works with: where to bind, the keys and method names it
 * writes into a request Bundle, the keys it reads from an answer, and the enums it reports with.
 * ResponseCode also turns an answer's number back into a constant.
 */
package com.privevia.game.billing;

/**
 * The market's in-app billing protocol: response codes, purchase states and the keys of its
 * request and answer Bundles. Native code receives the enums as ordinals, so their order is the
 * market's numeric codes.
 */
public class Consts
{
    /**
     * Declaration order fixes the ordinals, RESULT_OK at 0 through RESULT_ERROR at 6, so
     * reordering changes what every number means.
     */
    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** The market's numeric code; a code it should never send counts as RESULT_ERROR. */
        public static ResponseCode valueOf(int code)
        {
            // An overload beside the enum's own valueOf(String). For example, 2 gives
            // RESULT_SERVICE_UNAVAILABLE, while -1 or 7 give RESULT_ERROR.
            ResponseCode[] values = values();
            if (code < 0 || code >= values.length)
            {
                return RESULT_ERROR;
            }
            return values[code];
        }
    }

    /**
     * BillingService reports every purchase it reads as PURCHASED.
     */
    public enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    /** The market's billing service is bound with this action, in the market's package. */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * Passed to setPackage so the bind intent is resolved only within this package.
     */
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Request keys, and the values of BILLING_REQUEST_METHOD
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // Answer keys: the response code, and the purchases as parallel arrays (absent when there are none)
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_ITEM_IDS = "ITEM_IDS";
    public static final String BILLING_RESPONSE_PURCHASE_TIMES = "PURCHASE_TIMES";
    public static final String BILLING_RESPONSE_DEVELOPER_PAYLOADS = "DEVELOPER_PAYLOADS";
    public static final String BILLING_RESPONSE_ORDER_IDS = "ORDER_IDS";
}
