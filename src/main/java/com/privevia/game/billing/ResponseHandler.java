/*
 * Each method reads the static observer and, when one is set, posts a Runnable that calls the
 * matching callback with the captured arguments. The two responseCodeReceived overloads are chosen
 * at compile time by the request type.
 */
package com.privevia.game.billing;

/**
 * Hands BillingService's answers to the registered observer, each posted on the observer's
 * handler. Answers given while no observer is registered are dropped.
 */
public class ResponseHandler
{
    /**
     * Volatile so an observer registered on one thread is seen by billing calls on another;
     * registering null stops delivery.
     */
    private static volatile PurchaseObserver sPurchaseObserver;

    /**
     * Replaces any earlier observer. Answers that were already posted still reach the old one.
     */
    public static void register(PurchaseObserver observer)
    {
        sPurchaseObserver = observer;
    }

    static void billingSupported(final boolean supported)
    {
        // Read once into a local so the null check and the post use the same observer, even if
        // register runs in between.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
        {
            // Posting returns at once. The callback runs later on the handler's thread, after
            // anything posted to it before.
            observer.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static void purchaseStateChanged(final Consts.PurchaseState purchaseState, final String itemId,
            final long purchaseTime, final String developerPayload, final String orderId)
    {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
        {
            observer.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    observer.onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload, orderId);
                }
            });
        }
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
    {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
        {
            observer.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode)
    {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null)
        {
            observer.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }
}
