/*
 * Checks OpenFeintLib's local cache of high scores and achievement progress against the OpenFeint
 * classes: values cached before any login, saved to and read back from files, replaced by the
 * signed-in user's own set, kept while offline, and merged with the service on the next login, the
 * higher side winning. Notifications and dashboard calls are seen only as log lines under the tag
 * "OpenFeint", and work posted to the main looper runs only when the test idles it.
 */
package com.privevia.openfeint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.privevia.game.GameLib;
import com.zenradex.niko.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

/** One method: login state is static and is never undone, so the steps must run in this order. */
@RunWith(RobolectricTestRunner.class)
public class OpenFeintLibTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Achievement notifications allowed, high-score ones not. */
    private static void init()
    {
        OpenFeintLib.openFeintInit("Niko", "Niko", "key", "secret", "42", true, false, true, true, true);
        idle();
    }

    private static void setup()
    {
        OpenFeintLib.openFeintSetupScore("best");
        OpenFeintLib.openFeintSetupAchievement("gold");
    }

    private static void submitDeferred(int progress)
    {
        // Progress is deferred and then submitted in one step; idle runs whatever the submission
        // posted to the main looper.
        OpenFeintLib.openFeintAchievementDeferUpdateProgress("gold", progress, true);
        OpenFeintLib.openFeintSubmitDeferredAchievements();
        idle();
    }

    private static boolean logged(String prefix)
    {
        // Matched by prefix because the notification text after it varies.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpenFeint"))
            if (item.msg.startsWith(prefix))
                return true;
        return false;
    }

    @Test
    public void cachesLocallyThenSynchronisesTheUsersSetWithTheService() throws Exception
    {
        Engine.launch();
        assertFalse(OpenFeintLib.openFeintIsLoggedIn());
        OpenFeintLib.openFeintCreate();
        init();
        setup();
        OpenFeintLib.openFeintSubmitScore("best", 300);
        // The lower second submission must not lower the cached best: 300 stays.
        OpenFeintLib.openFeintSubmitScore("best", 200);
        submitDeferred(40);
        assertEquals(300, OpenFeintLib.openFeintGetHighScore("best"));
        assertEquals(40, OpenFeintLib.openFeintAchievementGetProgress("gold"));
        // The save writes the cache to the files the next openFeintCreate reads back.
        OpenFeintLib.openFeintSaveUserData();

        OpenFeintLib.openFeintCreate();   // reads the localuser files
        setup();
        assertEquals(300, OpenFeintLib.openFeintGetHighScore("best"));
        assertEquals(40, OpenFeintLib.openFeintAchievementGetProgress("gold"));
        init();                           // the new cache follows logins

        // Loaded while nobody is signed in, an achievement fails and is loaded again a while later.
        CachedAchievement silver = new CachedAchievement("silver", 0f, false);
        // Nobody is signed in yet, so this synchronisation is expected to fail and schedule
        // another try.
        silver.synchronize();
        OpenFeintLib.ensureLoggedIn();
        assertTrue(OpenFeintLib.openFeintIsLoggedIn());
        new Achievement("silver").updateProgression(70f, new Achievement.UpdateProgressionCB() {
            public void onSuccess(boolean newUnlock) { }
        });
        // Straight after the service is set to 70 the cache still holds 0; only the later try, run
        // by idling 10 s of looper time, brings 70 in.
        assertEquals(0f, silver.getProgress(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(70f, silver.getProgress(), 0f);
        assertEquals(0, OpenFeintLib.openFeintGetHighScore("best"));   // the user's own set
        OpenFeintLib.openFeintSubmitScore("best", 500);                // uploaded at once
        assertTrue(logged("Notification suppressed:"));                // high-score flag off
        assertFalse(logged("Notification shown:"));

        // A higher score reaches the service from elsewhere; a higher progress stays cached offline.
        new Score(900).submitTo(new Leaderboard("best"), new Score.SubmitToCB() {
            public void onSuccess(boolean newHighScore) { }
        });
        ConnectivityManager cm = (ConnectivityManager) GameLib.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline, so the deferred 100 must stay in
        // the cache.
        network.setActiveNetworkInfo(null);
        submitDeferred(100);
        assertFalse(logged("Notification shown:"));                    // nothing uploaded
        OpenFeintLib.openFeintSaveUserData();
        // Connectivity is restored before the next login so that its synchronisation can reach the
        // service.
        network.setActiveNetworkInfo(connected);

        OpenFeint.login();   // signs in again: the cache reloads the user's files and synchronises
        assertEquals(900, OpenFeintLib.openFeintGetHighScore("best"));       // online taken over
        assertEquals(100, OpenFeintLib.openFeintAchievementGetProgress("gold"));
        final Achievement online = new Achievement("gold");
        online.load(new Achievement.LoadCB() { public void onSuccess() { } });
        assertEquals(100f, online.percentComplete, 0f);                      // cached uploaded
        assertTrue(logged("Notification shown:"));                           // achievement flag on

        OpenFeintLib.openFeintSaveUserData();
        // The user's files live in a private app folder named after the signed-in user id; reading
        // scores.dat shows what the save wrote.
        File folder = GameLib.mContext.getDir("openfeint_" + OpenFeint.getCurrentUser().userID(), Context.MODE_PRIVATE);
        try (InputStream in = new FileInputStream(new File(folder, "scores.dat")))
        {
            // 900 is the value merged in at login.
            assertEquals(900, CachedScore.readFromStream(in, false).getValue());
        }

        // A score synchronises again, and takes a higher score that reached the service since.
        CachedScore best = new CachedScore("best", 0, false);
        best.synchronize();
        new Score(950).submitTo(new Leaderboard("best"), new Score.SubmitToCB() {
            public void onSuccess(boolean newHighScore) { }
        });
        // The second synchronize must pick up the 950 submitted after the first.
        best.synchronize();
        assertEquals(950, best.getValue());

        // A cache created while the user is already signed in keeps that user's files on a save.
        OpenFeintLib.openFeintCreate();
        OpenFeintLib.openFeintSaveUserData();
        try (InputStream in = new FileInputStream(new File(folder, "scores.dat")))
        {
            // Still 900 after the fresh cache saves: the file is expected to keep the user's data
            // rather than be overwritten by an empty set.
            assertEquals(900, CachedScore.readFromStream(in, false).getValue());
        }

        OpenFeintLib.openFeintShowLeaderboard("best");
        // The dashboard call is checked only through the line it logs.
        assertTrue(logged("Dashboard: leaderboard best"));
    }
}
