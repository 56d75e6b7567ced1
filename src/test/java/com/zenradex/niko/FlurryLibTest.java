/*
 * Checks that FlurryLib hands each call on to FlurryAgent, whose log lines under "FlurryAgent" are
 * compared in call order.
 */
package com.zenradex.niko;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryLibTest
{
    @Test
    public void callsReachTheAgentWithTheirParameters()
    {
        Engine.launch();
        FlurryLib.startSession("KEY");
        // The array is read as value then key in pairs, so "3","level" becomes level=3; the keys
        // are printed sorted, which keeps the expected string stable.
        FlurryLib.logEvent("level_done", new String[] { "3", "level", "easy", "mode" });
        FlurryLib.startTimedEvent("boss");
        FlurryLib.endTimedEvent("boss");

        List<String> received = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            received.add(item.msg);
        assertEquals("[session started: KEY, event: level_done {level=3, mode=easy}, "
                + "timed event started: boss, timed event ended: boss]", received.toString());
    }
}
