/*
 * Static bridge from the native game to in-app billing. Initialization connects a purchase
 * observer, using a main-looper handler, to the billing service, and unbinds the service when the
 * activity is destroyed. Restore and purchase requests go to the service when mIsBillingSupported
 * is true. Otherwise the user gets a toast and, for purchases, native code is told the product is
 * unavailable.
 */
package com.privevia.game;

import android.os.Handler;
import android.widget.Toast;

import com.privevia.game.billing.BillingService;
import com.privevia.game.billing.Consts;
import com.privevia.game.billing.ResponseHandler;

public class InAppBillingLib {
  public static final String TAG = "InAppBillingLib";
  private static FGPurchaseObserver mPurchaseObserver;
  private static BillingService mBillingService;
  /**
   * Starts false, so both request methods take the unavailable path until it is set true.
   */
  public static boolean mIsBillingSupported;

  public static void inAppBillingInitialize() {
    GameLib.logInfo(TAG, "inAppBillingInitialize");

    // The handler is bound to the main looper, which is the UI thread's.
    mPurchaseObserver = new FGPurchaseObserver(GameLib.mContext, new Handler(GameLib.mContext.getMainLooper()));
    mBillingService = new BillingService();
    mBillingService.setContext(GameLib.mContext);
    ResponseHandler.register(mPurchaseObserver);
    // The answer is not returned here; the request methods below read mIsBillingSupported instead.
    mBillingService.checkBillingSupported();

    GameLib.mContext.addAppEventListener(new OnAppEventListener() {
      @Override
      public void onResume() {

      }

      @Override
      public void onPause() {

      }

      @Override
      public void onDestroy() {
        mBillingService.unbind();
      }
    });
  }

  public static void inAppBillingRestoreTransactions() {
    GameLib.logInfo(TAG, "inAppBillingRestoreTransactions");

    if (mIsBillingSupported) {
      // Only a request that fails immediately is reported here; RESULT_ERROR is sent to native as
      // its ordinal.
      boolean result = mBillingService.restoreTransactions();
      if (!result) {
        NativeLib.inAppBillingRestoreTransactionsResponse(Consts.ResponseCode.RESULT_ERROR.ordinal());
      }
    }
    else {
      // show some warning that in app billing is not available
      GameLib.mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast toast = Toast.makeText(GameLib.mContext, "InApp Billing is unavailable. Is Google Play installed properly?", Toast.LENGTH_LONG);
          toast.show();
        }
      });
    }
  }

  public static void inAppBillingPurchase(final String productId, final String developerPayload) {
    if (mIsBillingSupported) {
      GameLib.logInfo(TAG, "inAppBillingPurchase: " + productId + ", " + developerPayload);

      boolean result = mBillingService.requestPurchase(productId, developerPayload);
      if (!result) {
        GameLib.logInfo(TAG, "Error connecting to Android Market with the purchase.");
      }
    }
    else {
      // show some warning that in app billing is not available
      GameLib.mContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast toast = Toast.makeText(GameLib.mContext, "InApp Billing is unavailable. Is Google Play installed properly?", Toast.LENGTH_LONG);
          toast.show();
        }
      });

      // Status 1 tells native the purchase is unavailable, and the product id fills the first
      // parameter.
      int UNAVAILABLE = 1;
      NativeLib.inAppBillingPurchaseResponse(productId, UNAVAILABLE);
    }
  }
}
