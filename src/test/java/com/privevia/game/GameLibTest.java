/*
 * Checks GameLib's static helpers after a launch: the locale language, the device identifiers and
 * small UI actions, observed through Robolectric shadows.
 */
package com.privevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.zenradex.niko.Engine;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameLibTest
{
    @Before
    public void launch()
    {
        Engine.launch();
    }

    @Test
    public void languageCodeFollowsTheLocale()
    {
        Locale.setDefault(Locale.GERMANY);
        assertEquals("de", GameLib.getLanguageCode());
    }

    @Test
    public void someDeviceIdHashesTheDevicesAndroidId()
    {
        // With no ANDROID_ID set the result is -1. Once set, it is the string's hashCode, read
        // again on every call.
        assertEquals(-1, GameLib.getSomeDeviceId());

        Settings.Secure.putString(GameLib.mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2".hashCode(), GameLib.getSomeDeviceId());
        Settings.Secure.putString(GameLib.mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "c3d4");
        assertEquals("c3d4".hashCode(), GameLib.getSomeDeviceId());
    }

    @Test
    public void deviceIdFromMacAndBundleIsAnMd5AndTheSaltChangesOnlyItsSecondHalf()
    {
        String id = GameLib.getDeviceIdFromMacAndBundle();
        // Passing the id as the message shows its value when the pattern fails.
        assertTrue(id, id.matches("[0-9a-f]{32}"));

        // Salting adds a second 32-digit half and leaves the first half equal to the unsalted id,
        // so only the second half depends on the salt.
        String salted = GameLib.getDeviceIdFromMacAndBundleWithSalt("pepper");
        assertEquals(64, salted.length());
        assertEquals(id, salted.substring(0, 32));
        assertNotEquals(salted, GameLib.getDeviceIdFromMacAndBundleWithSalt("salt"));
    }

    @Test
    public void uiHelpersShowToastOpenBrowserAndHideTheApp()
    {
        GameLib.showToast("Saved", "Level 3");
        // Title and message are joined by a newline into one toast.
        assertEquals("Saved\nLevel 3", ShadowToast.getTextOfLatestToast());

        GameLib.showWebView("http://example.com/help");
        // The browser is opened with an ACTION_VIEW intent that carries the URL unchanged.
        Intent intent = shadowOf(GameLib.mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/help", intent.getDataString());

        GameLib.hideApplication();
        // Hiding shows up as the task being moved to the back.
        assertTrue(shadowOf(GameLib.mContext).isTaskMovedToBack());
    }
}
