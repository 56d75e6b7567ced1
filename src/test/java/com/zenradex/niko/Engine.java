/*
 * Shared helpers for the tests: launch starts the launcher activity through Robolectric, and calls
 * rebuilds the native call sequence from the log tag "NativeLib", so a test clears first and reads
 * after to see just the calls in between. clear empties every ShadowLog tag, not only NativeLib.
 */
package com.zenradex.niko;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Test support: the app launched as Android starts it, and the calls the engine stand-in logged. */
public final class Engine
{
    /** NikoActivity created, started and resumed, as the launcher starts it. */
    public static ActivityController<NikoActivity> launch()
    {
        // setup runs create, start, post-create and resume, then makes the activity visible, in
        // that order.
        return Robolectric.buildActivity(NikoActivity.class).setup();
    }

    /** The native calls in order, as the stand-in logged them, e.g. "onSystemEvent(3)". */
    public static List<String> calls()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeLib"))
            calls.add(item.msg);
        return calls;
    }

    public static void clear()
    {
        ShadowLog.clear();
    }
}
