/*
 * STAND-IN for the market's in-app billing service (Google Play), which is not part of this
 * repository. Billing is supported. Unpaid (the default), a purchase is answered
 * RESULT_USER_CANCELED (1) and nothing becomes owned; only a test's own setPaid(true) makes a
 * purchase answer RESULT_OK (0) and own the item. A restore answers RESULT_OK with the owned
 * purchases. Unlike the real market, which answers through a PendingIntent and broadcasts, this
 * one answers within the call: the reply holds "RESPONSE_CODE" and the purchases as parallel
 * arrays "ITEM_IDS", "PURCHASE_TIMES", "DEVELOPER_PAYLOADS" and "ORDER_IDS".
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService extends Service
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private boolean mPaid;
    private final List<Bundle> mOwned = new ArrayList<Bundle>();

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub()
    {
        @Override
        public Bundle sendBillingRequest(Bundle request)
        {
            return answer(request);
        }
    };

    /** Only a test calls this: from then on purchases are paid for. */
    public synchronized void setPaid(boolean paid)
    {
        mPaid = paid;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    private synchronized Bundle answer(Bundle request)
    {
        String method = request.getString("BILLING_REQUEST");
        List<Bundle> purchases = new ArrayList<Bundle>();
        int code = RESULT_OK;
        if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null)
        {
            if (mPaid)
            {
                Bundle purchase = new Bundle();
                purchase.putString("ITEM_ID", request.getString("ITEM_ID"));
                purchase.putLong("PURCHASE_TIME", System.currentTimeMillis());
                purchase.putString("DEVELOPER_PAYLOAD", request.getString("DEVELOPER_PAYLOAD"));
                // Order ids here are a running count of this object's purchases, not ids issued by
                // the market.
                purchase.putString("ORDER_ID", "standin-order-" + (mOwned.size() + 1));
                mOwned.add(purchase);
                purchases.add(purchase);
            }
            else
            {
                code = RESULT_USER_CANCELED;
            }
        }
        else if ("RESTORE_TRANSACTIONS".equals(method))
        {
            // Owned purchases live only in this object's memory, so a new service instance
            // restores nothing.
            purchases.addAll(mOwned);
        }
        else if (!"CHECK_BILLING_SUPPORTED".equals(method))
        {
            code = RESULT_DEVELOPER_ERROR;
        }

        // No signed data or signature comes with the purchases, whereas the market signs the
        // purchase state it reports.
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        if (!purchases.isEmpty())
        {
            int n = purchases.size();
            String[] itemIds = new String[n];
            long[] purchaseTimes = new long[n];
            String[] developerPayloads = new String[n];
            String[] orderIds = new String[n];
            for (int i = 0; i < n; i++)
            {
                itemIds[i] = purchases.get(i).getString("ITEM_ID");
                purchaseTimes[i] = purchases.get(i).getLong("PURCHASE_TIME");
                developerPayloads[i] = purchases.get(i).getString("DEVELOPER_PAYLOAD");
                orderIds[i] = purchases.get(i).getString("ORDER_ID");
            }
            response.putStringArray("ITEM_IDS", itemIds);
            response.putLongArray("PURCHASE_TIMES", purchaseTimes);
            response.putStringArray("DEVELOPER_PAYLOADS", developerPayloads);
            response.putStringArray("ORDER_IDS", orderIds);
        }
        return response;
    }
}
