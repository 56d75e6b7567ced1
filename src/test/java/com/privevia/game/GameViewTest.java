/*
 * Builds a GameView through a launched NikoActivity. It then calls the view's Renderer by hand, as
 * the GL thread would, and feeds it synthetic touches, comparing the native calls Engine records.
 */
package com.privevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import com.zenradex.niko.Engine;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** GameView: its Renderer called as the GL thread would, and touches forwarded to native. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest
{
    private GameView view;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void launch()
    {
        view = (GameView) Engine.launch().get().getFrameLayout().getChildAt(0);
        // mRenderer is private, so reflection reaches it; Engine.clear drops the calls made during
        // launch.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        Engine.clear();
    }

    @Test
    public void nativeInitOnFirstSurfaceChangeAndRecreatedContextAfter()
    {
        // setupPlatform only stores its values. init fires on the first surface change with those
        // values, not with the surface size, and a second change to 480 by 800 does not repeat it.
        GameLib.setupPlatform(800, 480, 0, 2);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onSurfaceChanged(null, 480, 800);
        assertEquals(Arrays.asList("init(800, 480, 0, 2)"), Engine.calls());

        // A surface created again after init is reported as onSystemEvent(6) instead of another
        // init.
        renderer.onSurfaceCreated(null, null);
        assertEquals(Arrays.asList("init(800, 480, 0, 2)", "onSystemEvent(6)"), Engine.calls());
    }

    @Test
    public void frameRunsQueuedRunnablesThenStepUnlessPaused()
    {
        // While paused, a frame neither runs the queued runnable nor steps. The runnable stays
        // queued and runs before the step of the first frame after resuming.
        view.pauseRendering();
        view.runOnOGLThread(() -> NativeLib.onKeyUp(99));
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList(), Engine.calls());

        view.resumeRendering();
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("onKeyUp(99)", "step()"), Engine.calls());
    }

    @Test
    public void resumeSendsForegroundOnThirdFrameWithoutStepping()
    {
        renderer.onSurfaceChanged(null, 800, 480);
        // After onResume and another surface change, the first two frames send nothing, the third
        // sends onSystemEvent(4) without stepping, and the fourth steps.
        view.onResume();
        renderer.onSurfaceChanged(null, 800, 480);
        Engine.clear();

        for (int frame = 0; frame < 4; frame++)
            renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("onSystemEvent(4)", "step()"), Engine.calls());
    }

    @Test
    public void touchesForwardPointerIdCodeAndPosition()
    {
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 7, 10, 20)));
        // POINTER_DOWN with index 1 in the shifted bits reports only the new pointer, id 3, as
        // code 0. MOVE reports every pointer as code 2, and 31.9 arrives truncated to 31.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 7, 10, 20, 3, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 7, 11, 21, 3, 31.9f, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 3, 32, 42));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 1, 2));

        assertEquals(Arrays.asList("onTouchEvent(7, 0, 10, 20)", "onTouchEvent(3, 0, 30, 40)",
                "onTouchEvent(7, 2, 11, 21)", "onTouchEvent(3, 2, 31, 41)",
                "onTouchEvent(3, 1, 32, 42)", "onTouchEvent(5, 3, 1, 2)"), Engine.calls());
    }

    /** A touch event of the given action with pointers given as (id, x, y) triples. */
    private static MotionEvent touch(int action, float... pointers)
    {
        // The integer division ignores any trailing values that don't make a full triple.
        int n = pointers.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // Both times are 0, so events differ only in action, pointer count, ids and coordinates.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
