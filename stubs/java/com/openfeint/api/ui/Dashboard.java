/*
 * Only logs; the OpenFeint SDK's Dashboard opens its dashboard screen instead.
 */
package com.openfeint.api.ui;

import android.util.Log;

/** STAND-IN for the OpenFeint SDK (no registry serves it): logs which dashboard page was asked for. */
public class Dashboard
{
    public static void open()
    {
        Log.i("OpenFeint", "Dashboard: main");
    }

    public static void openAchievements()
    {
        Log.i("OpenFeint", "Dashboard: achievements");
    }

    public static void openLeaderboards()
    {
        Log.i("OpenFeint", "Dashboard: leaderboards");
    }

    public static void openLeaderboard(String leaderboardId)
    {
        Log.i("OpenFeint", "Dashboard: leaderboard " + leaderboardId);
    }
}
