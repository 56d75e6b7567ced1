/*
 * The four callbacks map one to one onto ResponseHandler's methods. Purchase and restore answers
 * carry the request object that produced them.
 */
package com.privevia.game.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of BillingService once registered with ResponseHandler. Every callback runs
 * on the handler given here.
 */
public abstract class PurchaseObserver
{
    /**
     * Package-private so ResponseHandler can post to it.
     */
    final Handler mHandler;

    /** The activity is not needed: the market answers without any UI of the app's. */
    public PurchaseObserver(Activity activity, Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Also false when the market could not be reached, since that case reports
     * RESULT_SERVICE_UNAVAILABLE.
     */
    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime,
            String developerPayload, String orderId);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
