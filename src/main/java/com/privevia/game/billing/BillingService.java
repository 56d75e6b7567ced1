/*
 * Each public call builds one BillingRequest subclass and runs it. runRequest sends at once when a
 * service is held; otherwise it binds if needed and queues the request, and onServiceConnected
 * sends the queue later. send turns the request into a Bundle, makes the remote call, and passes
 * purchases and the response code to ResponseHandler through the subclass. The service, flags and
 * queue are shared with the connection callbacks and are touched only under this object's lock.
 * setContext has to come before the first request or unbind.
 */
package com.privevia.game.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the market's in-app billing service, bound on the first request. Requests made before
 * the connection arrives wait for it. A bind that fails or gives no binder means there is no
 * market: billing is reported unsupported, later requests can't be sent, and waiting requests get
 * RESULT_SERVICE_UNAVAILABLE. Answers reach the observer registered with ResponseHandler.
 */
public class BillingService implements ServiceConnection
{
    public static final String TAG = "BillingService";

    private Context mContext;
    private IMarketBillingService mService;
    /** bindService was called and unbind not yet. */
    private boolean mBinding;
    /**
     * Set when bindService refused or the binder gave no service. runRequest then fails at once
     * until unbind clears it.
     */
    private boolean mMarketMissing;
    /**
     * Requests waiting for onServiceConnected; unbind drops them without any answer.
     */
    private final List<BillingRequest> mPendingRequests = new ArrayList<BillingRequest>();

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Only this request answers when it can't be sent. notSent reports RESULT_SERVICE_UNAVAILABLE,
     * which is not RESULT_OK, so the observer hears billingSupported(false).
     */
    public void checkBillingSupported()
    {
        BillingRequest request = new CheckBillingSupported();
        if (!request.runRequest())
        {
            request.notSent();
        }
    }

    /**
     * True when the request was sent or queued. False when the market is missing or the remote
     * call threw, and in that case no answer is posted.
     */
    public boolean requestPurchase(String productId, String developerPayload)
    {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions()
    {
        return new RestoreTransactions().runRequest();
    }

    /**
     * Resets every flag so the next request binds again; unbindService is called only when a bind
     * was made.
     */
    public synchronized void unbind()
    {
        if (mBinding)
        {
            mContext.unbindService(this);
        }
        mBinding = false;
        mMarketMissing = false;
        mService = null;
        mPendingRequests.clear();
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder)
    {
        // A connection that arrives after unbind is ignored.
        if (!mBinding)
        {
            return;
        }
        mService = IMarketBillingService.Stub.asInterface(binder);
        // asInterface gives null for a null binder. That marks the market missing and answers
        // every queued request through notSent.
        mMarketMissing = mService == null;
        for (BillingRequest request : mPendingRequests)
        {
            // A queued request whose remote call throws is answered the same way.
            if (mService == null || !request.send())
            {
                request.notSent();
            }
        }
        mPendingRequests.clear();
    }

    /**
     * mBinding stays true here, so runRequest queues new requests instead of binding a second
     * time.
     */
    @Override
    public synchronized void onServiceDisconnected(ComponentName name)
    {
        // The system binds again when the market restarts; requests wait until then.
        mService = null;
    }

    abstract class BillingRequest
    {
        /**
         * One of the method names in Consts, sent under BILLING_REQUEST_METHOD.
         */
        private final String mMethod;

        BillingRequest(String method)
        {
            mMethod = method;
        }

        /** Puts this request's own keys into the request. */
        void addParams(Bundle request)
        {
        }

        abstract void responseCodeReceived(Consts.ResponseCode responseCode);

        /** The request never reached the market. */
        void notSent()
        {
            responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }

        /** Sends the request, binding first if needed; false when the market can't be reached. */
        boolean runRequest()
        {
            // Locks the outer service because the connection callbacks change the same fields.
            synchronized (BillingService.this)
            {
                if (mService != null)
                {
                    return send();
                }
                if (!mBinding)
                {
                    mBinding = true;
                    Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
                    // Binding is asked for once. If bindService returns false, the market is taken
                    // as missing, and mBinding stays true so later requests fail without trying
                    // again.
                    mMarketMissing = !mContext.bindService(intent, BillingService.this, Context.BIND_AUTO_CREATE);
                }
                if (mMarketMissing)
                {
                    return false;
                }
                // A queued request reports true although nothing has been sent yet.
                mPendingRequests.add(this);
                return true;
            }
        }

        /** Sends the request to the bound market and reports its answer. */
        boolean send()
        {
            // Both callers hold the service lock, so the remote call and the purchase reports run
            // under it.
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            addParams(request);
            Bundle response;
            try
            {
                response = mService.sendBillingRequest(request);
            }
            catch (RemoteException e)
            {
                Log.w(TAG, mMethod + " failed", e);
                return false;
            }

            // The four purchase arrays are read in parallel, one index per purchase. Each purchase
            // is reported as PURCHASED before the response code.
            String[] itemIds = response.getStringArray(Consts.BILLING_RESPONSE_ITEM_IDS);
            if (itemIds != null)
            {
                long[] purchaseTimes = response.getLongArray(Consts.BILLING_RESPONSE_PURCHASE_TIMES);
                String[] developerPayloads = response.getStringArray(Consts.BILLING_RESPONSE_DEVELOPER_PAYLOADS);
                String[] orderIds = response.getStringArray(Consts.BILLING_RESPONSE_ORDER_IDS);
                for (int i = 0; i < itemIds.length; i++)
                {
                    ResponseHandler.purchaseStateChanged(Consts.PurchaseState.PURCHASED, itemIds[i], purchaseTimes[i],
                            developerPayloads[i], orderIds[i]);
                }
            }
            // A missing code counts as RESULT_ERROR. Any other number maps by ordinal, so 1 gives
            // RESULT_USER_CANCELED and 9 gives RESULT_ERROR.
            int code = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            responseCodeReceived(Consts.ResponseCode.valueOf(code));
            return true;
        }
    }

    class CheckBillingSupported extends BillingRequest
    {
        CheckBillingSupported()
        {
            super(Consts.CHECK_BILLING_SUPPORTED);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.billingSupported(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }

    /**
     * Its public fields let the observer tell which product an answer is for.
     */
    public class RequestPurchase extends BillingRequest
    {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload)
        {
            super(Consts.REQUEST_PURCHASE);
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request)
        {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest
    {
        RestoreTransactions()
        {
            super(Consts.RESTORE_TRANSACTIONS);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode)
        {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }
}
