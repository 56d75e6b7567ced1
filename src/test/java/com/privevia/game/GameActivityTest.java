/*
 * Each test launches NikoActivity through Engine, which records native calls as strings;
 * Engine.clear empties that record so an assertion sees only what followed. ActivityController
 * drives the life cycle, and idling the main looper runs delayed work. Keys are sent by calling
 * the activity directly, and sensor samples go through Robolectric's SensorManager shadow.
 */
package com.privevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import com.zenradex.niko.Engine;
import com.zenradex.niko.NikoActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** GameActivity: life cycle, keys, accelerometer and resume screen as the engine hears them. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Test
    public void lifeCycleReachesNativeListenersAndView()
    {
        ActivityController<NikoActivity> controller = Engine.launch();
        List<String> heard = new ArrayList<>();
        // Added after launch, so the listener hears no resume from the launch itself.
        controller.get().addAppEventListener(new OnAppEventListener() {
            public void onResume() { heard.add("resume"); }
            public void onPause() { heard.add("pause"); }
            public void onDestroy() { heard.add("destroy"); }
        });
        // Lets work posted during launch run before the record is cleared.
        idle1ms();
        Engine.clear();

        controller.pause();
        assertEquals(Arrays.asList("onSystemEvent(3)"), Engine.calls());
        // The view's onResume is posted rather than called inline, so nothing is logged until the
        // looper idles.
        controller.resume();
        assertEquals(0, viewResumes());
        idle1ms();
        assertEquals(1, viewResumes());

        controller.pause().stop().destroy();
        // Stop is what sends onSystemEvent(2). The listener has no stop callback and hears only
        // the second pause and the destroy.
        assertEquals(Arrays.asList("onSystemEvent(3)", "onSystemEvent(3)", "onSystemEvent(2)", "destroy()"), Engine.calls());
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), heard);
    }

    @Test
    public void resumeScreenNeverShownWhileContextKept()
    {
        NikoActivity activity = Engine.launch().pause().resume().get();
        idle1ms();
        // One child means the frame layout holds only the GameView, so no resume view was added.
        assertEquals(1, activity.getFrameLayout().getChildCount());
    }

    @Test
    public void keysStepMusicVolumeAndSendBackToNative()
    {
        NikoActivity activity = Engine.launch().get();
        Engine.clear();
        setVolume(7);
        // Volume keys move the music stream by one step and are consumed without reaching native.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(8, volume());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(7, volume());

        // Back is forwarded on both down and up but consumed only on up. Other keys are neither
        // forwarded nor consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, null));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, null));
        assertEquals(Arrays.asList("onKeyDown(4)", "onKeyUp(4)"), Engine.calls());
        assertEquals(7, volume());
    }

    @Test
    public void volumeKeysStayWithinZeroAndMax()
    {
        NikoActivity activity = Engine.launch().get();
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setVolume(max);
        // At either limit the key is still consumed and the volume stays where it is.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(max, volume());
        setVolume(0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(0, volume());
    }

    @Test
    public void accelerometerSampleCompensatedFilteredOnGlQueue()
    {
        // The accelerometer is added to the shadow SensorManager before anything looks it up.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        NikoActivity activity = Engine.launch().get();
        // mRenderer is private to the GameView, so reflection reads it and frames can be drawn by
        // hand.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.getFrameLayout().getChildAt(0), "mRenderer");
        Engine.clear();

        GameLib.initAccelerometer();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertTrue(shadowOf(sensors).hasListener(shadowOf(sensors).getListeners().get(0), accelerometer));

        // Robolectric's display is 320x470 at rotation 0: portrait-natural, so only z flips sign.
        shadowOf(sensors).getListeners().get(0).onSensorChanged(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {10, 20, 30}).build());
        // The sample is only queued for the GL thread; nothing reaches native until a frame is
        // drawn.
        assertEquals(Arrays.asList(), Engine.calls());
        renderer.onDrawFrame(null);
        // Each axis arrives at 0.9 of the raw value, 10 giving 9, with z negated. It is sent
        // before that frame's step.
        assertEquals(Arrays.asList("onAccelerometer(9.000, 18.000, -27.000)", "step()"), Engine.calls());

        GameLib.releaseAccelerometer();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    private static void idle1ms()
    {
        // Advances the main looper clock by 1 ms, running whatever was posted or delayed up to
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static long viewResumes()
    {
        // Counts the GameView log lines that record an onResume call.
        return ShadowLog.getLogsForTag("GameView").stream().filter(l -> l.msg.equals("GameView.onResume()")).count();
    }

    private static AudioManager audio()
    {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static int volume()
    {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static void setVolume(int volume)
    {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
