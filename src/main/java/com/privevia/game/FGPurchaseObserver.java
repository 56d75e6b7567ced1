/*
 * Forwards in-app billing callbacks from the PurchaseObserver base class to the native game
 * through NativeLib, logging each one first. Enum arguments cross as ordinals, so the native side
 * must number purchase states and response codes in the same order as the Consts enums. The
 * purchase time is sent as a decimal string. The billing-supported callback also records the flag
 * in InAppBillingLib so Java code can read it without asking native code.
 */
package com.privevia.game;

import android.app.Activity;
import android.os.Handler;

import com.privevia.game.billing.BillingService;
import com.privevia.game.billing.Consts;
import com.privevia.game.billing.PurchaseObserver;

public class FGPurchaseObserver extends PurchaseObserver
{
    public static final String TAG = "FGPurchaseObserver";

    public FGPurchaseObserver(Activity activity, Handler handler)
    {
        super(activity, handler);
    }

    @Override
    public void onBillingSupported(boolean supported)
    {
        GameLib.logInfo(TAG, "onBillingSupported(" + supported + ")");

        // Stored before the native call so the Java-side flag is already set when native code
        // reacts to the notification.
        InAppBillingLib.mIsBillingSupported = supported;

        NativeLib.inAppBillingBillingSupported(supported);
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime,
            String developerPayload, String orderId)
    {
        GameLib.logInfo(TAG, "onPurchaseStateChange(" + purchaseState + ", " + itemId + ", " + purchaseTime + ", " + developerPayload + ")");

        // For example, a purchase time of 1500 arrives on the native side as the string "1500".
        NativeLib.inAppBillingPurchaseStateChange(purchaseState.ordinal(), itemId, "" + purchaseTime, developerPayload, orderId);
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
    {
        GameLib.logInfo(TAG, "onRequestPurchaseResponse(" + responseCode + ")");

        // Only the product id is taken from the request; the native side matches the response to
        // its purchase by that id.
        NativeLib.inAppBillingPurchaseResponse(request.mProductId, responseCode.ordinal());
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
    {
        GameLib.logInfo(TAG, "onRestoreTransactionsResponse(" + responseCode + ")");

        NativeLib.inAppBillingRestoreTransactionsResponse(responseCode.ordinal());
    }
}
