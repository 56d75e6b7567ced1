/*
 * STAND-IN for the market's in-app billing binder interface (Google Play's
 * com.android.vending.billing.IMarketBillingService, generated from its AIDL), which no registry
 * serves. Only the one call BillingService makes, and only the local side of the Stub: asInterface
 * returns null for a binder from another process, as no proxy exists here.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
    /** Runs the request named by its "BILLING_REQUEST" key; the answer holds a "RESPONSE_CODE". */
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
