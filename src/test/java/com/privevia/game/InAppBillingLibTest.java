/*
 * Drives InAppBillingLib as the native side would and checks the callbacks logged under the tag
 * NativeLib, with the market either registered for the billing intent or absent. Each test keeps
 * the same order: register the market if wanted, initialize so the main looper delivers the
 * service connection and the support answer, purchase or restore, idle again, then compare
 * Engine.calls. Where Engine.clear falls decides which callbacks the assertion counts.
 */
package com.privevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.privevia.game.billing.Consts;
import com.zenradex.niko.Engine;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingLibTest
{
    @Before
    public void setUp()
    {
        Engine.launch();
        // The flag is static, so it is reset here to keep a support answer from an earlier test
        // out of this one.
        InAppBillingLib.mIsBillingSupported = false;
    }

    private static MarketBillingService registerMarket()
    {
        MarketBillingService market = new MarketBillingService();
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        // Robolectric answers a bindService for exactly this intent with the market's own binder,
        // so the billing code talks to the in-process object directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), market.onBind(intent));
        return market;
    }

    /** Native's inAppBillingInitialize, then the main looper delivers the connection and answers. */
    private static void initialize()
    {
        InAppBillingLib.inAppBillingInitialize();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidMarketCancelsPurchase()
    {
        registerMarket();
        // Cleared before initialize, so the support answer is among the asserted calls.
        Engine.clear();
        initialize();
        InAppBillingLib.inAppBillingPurchase("gem", "p1");
        idle();
        // Unpaid, the market answers RESULT_USER_CANCELED, so the purchase response carries 1.
        assertEquals(Arrays.asList("inAppBillingBillingSupported(true)", "inAppBillingPurchaseResponse(gem, 1)"),
                Engine.calls());
    }

    @Test
    public void paidPurchaseIsOwnedAndRestored()
    {
        registerMarket().setPaid(true);
        initialize();
        Engine.clear();
        InAppBillingLib.inAppBillingPurchase("gem", "p1");
        idle();
        List<String> calls = Engine.calls();
        assertEquals(2, calls.size());
        // Purchase time and order id change per run, so the state change is matched by pattern:
        // state 0, item gem, a numeric time, payload p1, then an order id without spaces.
        assertTrue(calls.get(0), calls.get(0).matches("inAppBillingPurchaseStateChange\\(0, gem, \\d+, p1, \\S+\\)"));
        assertEquals("inAppBillingPurchaseResponse(gem, 0)", calls.get(1));

        Engine.clear();
        InAppBillingLib.inAppBillingRestoreTransactions();
        idle();
        // A restore is expected to replay exactly the state change the purchase produced, followed
        // by response code 0.
        assertEquals(Arrays.asList(calls.get(0), "inAppBillingRestoreTransactionsResponse(0)"), Engine.calls());
    }

    @Test
    public void noMarketMeansUnsupported()
    {
        Engine.clear();
        // With no market registered the bind finds nothing; the test expects a toast, a false
        // support answer and a purchase answered 1.
        initialize();
        InAppBillingLib.inAppBillingPurchase("gem", "p1");
        idle();
        assertEquals("InApp Billing is unavailable. Is Google Play installed properly?", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("inAppBillingBillingSupported(false)", "inAppBillingPurchaseResponse(gem, 1)"),
                Engine.calls());
    }
}
