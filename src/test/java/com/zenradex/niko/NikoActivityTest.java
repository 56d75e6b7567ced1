/*
 * Launches NikoActivity and drives it through its lifecycle, checking the package name and the
 * order of engine callbacks logged under NativeLib. Clearing before launch keeps create() in the
 * list.
 */
package com.zenradex.niko;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher activity under Robolectric, the engine stand-in hearing each step. */
@RunWith(RobolectricTestRunner.class)
public class NikoActivityTest
{
    @Test
    public void launchPauseResumeDestroy()
    {
        Engine.clear();
        ActivityController<NikoActivity> controller = Engine.launch();
        assertEquals("com.zenradex.niko", controller.get().getPackageName());

        // Resume between the pauses and stop log nothing of their own; only the pauses and destroy
        // show up.
        controller.pause().resume().pause().stop().destroy();

        // 3 DID_ENTER_BACKGROUND, 2 WILL_TERMINATE; the GL context is kept, so no 5
        assertEquals(Arrays.asList("create()", "onSystemEvent(3)", "onSystemEvent(3)",
                "onSystemEvent(2)", "destroy()"), Engine.calls());
    }
}
