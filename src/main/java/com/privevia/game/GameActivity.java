/*
 * Base activity that hosts the game's GameView in a FrameLayout kept in landscape dimensions;
 * subclasses supply only the resume overlay view. Lifecycle callbacks first send background,
 * context-destroyed or terminate events to NativeLib while holding mView's monitor, then pause or
 * resume the accelerometer, the view, MP3 playback and registered listeners. Accelerometer samples
 * are low-pass filtered and posted to the render thread. A single MediaPlayer plays one MP3 at a
 * time, and every access to it goes through mMediaPlayerSynchronize. onCreate must run first,
 * since it sets GameLib.mContext and builds the view and sensors that the other methods use.
 */
package com.privevia.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract public class GameActivity extends Activity implements SensorEventListener
{
    private static final String TAG = "GameActivity";

    /** An object to synchronize all access to the MediaPlayer resources with */
    private Object mMediaPlayerSynchronize = new Object();

    /**
     * Also the lock held while lifecycle events are sent to native code in onPause and onDestroy.
     */
    private GameView mView;
    private FrameLayout mLayout;
    private MediaPlayer mMediaPlayer;
    /**
     * Compared by reference in stopMp3(File) and isMp3Playing, so callers must pass the same File
     * object they gave playMp3.
     */
    private File mCurrentPlayingMp3;
    /**
     * Set only when pauseMp3 paused an existing player, so resumeMp3 restarts playback only in
     * that case.
     */
    private boolean mMp3Paused = false;
    /**
     * Overlay shown on returning to the app when the EGL context is not preserved; null disables
     * it.
     */
    private View mResumeScreen;
    /**
     * Lets onResume skip the resume overlay on the first resume after creation.
     */
    private boolean mJustCreated;

    private Sensor mAccelerometer;
    private SensorManager mSensorManager;
    private Display mDisplay;
    /**
     * Filter state that persists across sensor events, one value per axis.
     */
    private float[] mAcceleration = new float[3];

    private List<OnAppEventListener> mAppEventListeners = new ArrayList<OnAppEventListener>();
    /**
     * Set by initAccelerometer and cleared by releaseAccelerometer; lifecycle pause and resume
     * register the sensor only while it is true.
     */
    private boolean mAccelerometerActive = false;
    /**
     * The listener registered with the sensor manager; it is built from this activity and the
     * display.
     */
    private SensorEventListener mRotationCompensator;

    public void addAppEventListener(OnAppEventListener appEventListener)
    {
        mAppEventListeners.add(appEventListener);
    }

    public void removeAppEventListener(OnAppEventListener appEventListener)
    {
        mAppEventListeners.remove(appEventListener);
    }

    public void runOnOGLThread(Runnable action)
    {
        mView.runOnOGLThread(action);
    }

    public void pauseRendering()
    {
        mView.pauseRendering();
    }

    public void resumeRendering()
    {
        mView.resumeRendering();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Asked first so the overlay exists before any resume can try to add it.
        mResumeScreen = getResumeView();

        mDisplay = getWindow().getWindowManager().getDefaultDisplay();

        // Set before GameView is constructed.
        GameLib.mContext = this;
        mView = new GameView(getApplication());

        mLayout = new FrameLayout(this)
        {
            @Override
            protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
            {
                // Always lay out in landscape dimensions
                if (xNew > yNew)
                {
                    // Width is always the larger side: a change to 480x800 sets layout params of
                    // 800x480.
                    setLayoutParams(new LayoutParams(xNew,yNew));
                }
                else
                {
                    setLayoutParams(new LayoutParams(yNew,xNew));
                }
            }
        };
        mLayout.addView(mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
        setContentView(mLayout);

        // Accelerometer
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Force landscape mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        mRotationCompensator = new RotationCompensatedListener(this, mDisplay);

        mJustCreated = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        synchronized (mView)
        {
            NativeLib.onSystemEvent(NativeLib.ESystemEvent.SYSTEM_EVENT_DID_ENTER_BACKGROUND.ordinal());
            // The context-destroyed event is sent only when the view will not keep its EGL context
            // across the pause.
            if (!mView.getPreserveEGLContextOnPause())
            {
               NativeLib.onSystemEvent(NativeLib.ESystemEvent.SYSTEM_EVENT_OPEN_GL_CONTEXT_DESTROYED.ordinal());
            }
        }

        pauseAccelerometer();

        // The view is paused only after native code has been told the app entered the background.
        mView.onPause();

        pauseMp3();

        for (OnAppEventListener listener : mAppEventListeners)
        {
            listener.onPause();
        }
    }

    @Override
    protected void onDestroy()
    {
        synchronized (mView)
        {
            NativeLib.onSystemEvent(NativeLib.ESystemEvent.SYSTEM_EVENT_WILL_TERMINATE.ordinal());
        }

        // Native teardown runs after the terminate event and before the activity's own
        // destruction.
        NativeLib.destroy();

        super.onDestroy();

        for (OnAppEventListener listener : mAppEventListeners)
        {
            listener.onDestroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        GameLib.logInfo(TAG, "onWindowFocusChanged(" + hasFocus + ")");

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume()
    {
        GameLib.logInfo(TAG, "GameActivity.onResume()");

        super.onResume();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The first resume after onCreate shows no overlay; later resumes add it, and
        // removeResumeScreen takes it away.
        if (!mJustCreated)
        {
            addResumeScreen();
        }
        else
        {
            mJustCreated = false;
        }

        resumeAccelerometer();

        resumeMp3();

        // mView.onResume is posted 1 ms later on the main looper, so it runs after this method has
        // returned and the listeners have been notified.
        Handler h = new Handler(getMainLooper());
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                mView.onResume();
            }
        }, 1);

        for (OnAppEventListener listener : mAppEventListeners)
        {
            listener.onResume();
        }
    }

    public void addResumeScreen()
    {
        // Does nothing when there is no overlay or the EGL context is preserved; the parent check
        // stops the view from being added twice.
        if (mResumeScreen != null && !mView.getPreserveEGLContextOnPause())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mResumeScreen.getParent() != mLayout)
                    {
                        mLayout.addView(mResumeScreen);
                        mLayout.invalidate();
                    }
                }
            });
        }
    }

    public void removeResumeScreen()
    {
        if (mResumeScreen != null && !mView.getPreserveEGLContextOnPause())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only removes the overlay if it is still attached to this layout, so repeated
                    // calls do nothing.
                    if (mResumeScreen.getParent() == mLayout)
                        mLayout.removeView(mResumeScreen);
                }
            });
        }
    }

    protected abstract View getResumeView();

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean toReturn = true;
        // Volume keys move the music stream one step, clamped to its range: at 15 of 15, up stays
        // at 15. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int newVol = Math.min(curVol + 1,maxVol);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int newVol = Math.max(curVol - 1,0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        else
        {
            // Back is forwarded to native code but returns false, so the system's default back
            // handling still runs.
            if (keyCode == KeyEvent.KEYCODE_BACK)
                NativeLib.onKeyDown(keyCode);

            toReturn = false;
        }

        return toReturn;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean toReturn = true;

        // Only back key-up is consumed; other key-ups return false.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            NativeLib.onKeyUp(keyCode);
        }
        else
            toReturn = false;

        return toReturn;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Low-pass filter the accelerometer values
        final float kFilteringFactor = 0.9f;
        // New samples weigh 0.9 and the previous value 0.1: from 0, a sample of 10 gives 9, and a
        // second sample of 10 gives 9.9.
        mAcceleration[0] = event.values[0] * kFilteringFactor + mAcceleration[0] * (1.0f - kFilteringFactor);
        mAcceleration[1] = event.values[1] * kFilteringFactor + mAcceleration[1] * (1.0f - kFilteringFactor);
        mAcceleration[2] = event.values[2] * kFilteringFactor + mAcceleration[2] * (1.0f - kFilteringFactor);

        // Copied into finals because the runnable runs later on the render thread, by which time
        // mAcceleration may already hold newer values.
        final float acceleration0 = mAcceleration[0];
        final float acceleration1 = mAcceleration[1];
        final float acceleration2 = mAcceleration[2];

        // Pass the filtered values to the game on the render thread
        runOnOGLThread(new Runnable()
        {
            public void run()
            {
                NativeLib.onAccelerometer(acceleration0, acceleration1, acceleration2);
            }
        });
    }

    private void resumeAccelerometer()
    {
        // Registers the rotation compensator, not this activity, at the fastest sensor rate.
        if (mAccelerometerActive)
        {
            mSensorManager.registerListener(mRotationCompensator, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
    private void pauseAccelerometer()
    {
        if (mAccelerometerActive)
        {
            mSensorManager.unregisterListener(mRotationCompensator);
		}
	}
    
    public void initAccelerometer()
    {
        // The flag must be set first, otherwise resumeAccelerometer would skip registration.
        mAccelerometerActive = true;
        resumeAccelerometer();
	}
    
    public void releaseAccelerometer()
    {
        // Unregisters before clearing the flag, otherwise pauseAccelerometer would skip the
        // unregister call.
        pauseAccelerometer();
        mAccelerometerActive = false;
	}

    /**
     * Logs the raw values, applies the same filter as onSensorChanged, then calls
     * NativeLib.onAccelerometer directly on the calling thread with the filtered x, z and negated
     * z.
     */
    public void onSensorChangedd(SensorEvent event)
    {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if ((mDisplay.getRotation() == Surface.ROTATION_0) || (mDisplay.getRotation() == Surface.ROTATION_90) || (mDisplay.getRotation() == Surface.ROTATION_180))
        {
        }
        else if (mDisplay.getRotation() == Surface.ROTATION_270)
        {
        }

        GameLib.logInfo("Tablet", "Data X: " + event.values[0]);
        GameLib.logInfo("Tablet", "Data Y: " + event.values[1]);
        GameLib.logInfo("Tablet", "Data Z: " + event.values[2]);

        GameLib.logInfo("Tablet", "Compensated X: " + x);
        GameLib.logInfo("Tablet", "Compensated Y: " + y);
        GameLib.logInfo("Tablet", "Compensated Z: " + z);
        GameLib.logInfo("Tablet", "------");

        final float kFilteringFactor = 0.9f;
        mAcceleration[0] = x * kFilteringFactor + mAcceleration[0] * (1.0f - kFilteringFactor);
        mAcceleration[1] = y * kFilteringFactor + mAcceleration[1] * (1.0f - kFilteringFactor);
        mAcceleration[2] = z * kFilteringFactor + mAcceleration[2] * (1.0f - kFilteringFactor);

        NativeLib.onAccelerometer(mAcceleration[0], mAcceleration[2], -mAcceleration[2]);
    }

    /**
     * A playCount of zero or less loops forever. A positive count plays that many times: for 3,
     * the completion listener restarts twice, then calls stopMp3.
     */
    public void playMp3(File mp3File, final int playCount)
    {
        GameLib.logInfo(TAG, "Playing sound '" + mp3File.getAbsolutePath() + "' " + playCount + " times");

        // Releases any previous player, so the code below always creates a new MediaPlayer.
        stopMp3();

        try
        {
            synchronized (mMediaPlayerSynchronize)
            {
                if (mMediaPlayer == null)
                    mMediaPlayer = new MediaPlayer();

                // Set before preparing, so the error paths below match it in stopMp3(File) and
                // release this player.
                mCurrentPlayingMp3 = mp3File;
                FileInputStream fis = new FileInputStream(mp3File);
                try
                {
                    mMediaPlayer.setDataSource(fis.getFD());
                }
                finally
                {
                    // The player keeps its own copy of the descriptor
                    fis.close();
                }
                if (playCount <= 0)
                {
                    mMediaPlayer.setLooping(true);
                }
                else
                {
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        private int mPlayCountLeft = playCount - 1;

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            if (mPlayCountLeft > 0)
                            {
                                mPlayCountLeft--;
                                mediaPlayer.seekTo(0);
                                mediaPlayer.start();
                            }
                            else
                                stopMp3();
                        }
                    });
                }

                // Prepare and play the music
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        }
        catch (IllegalStateException e)
        {
        	GameLib.logWarning(TAG, "playMp3(): " + e.toString());
            stopMp3(mp3File);
        }
        catch (IOException e)
        {
            GameLib.logWarning(TAG, "playMp3(): " + e.toString());
            stopMp3(mp3File);
        }
    }

    /**
     * Stops only when the given File is the same object now playing, so an older caller cannot
     * stop a newer track.
     */
    public void stopMp3(File mp3File)
    {
        if (mCurrentPlayingMp3 == mp3File)
            stopMp3();
    }

    public boolean isMp3Playing(File mp3File)
    {
        return (mCurrentPlayingMp3 == mp3File);
    }

    public void pauseMp3()
    {
        synchronized (mMediaPlayerSynchronize)
        {
            // With no player, the flag is cleared so a later resumeMp3 does nothing.
            if (mMediaPlayer != null)
            {
                mMediaPlayer.pause();
                mMp3Paused = true;
            }
            else
                mMp3Paused = false;
        }
    }

    public void resumeMp3()
    {
        synchronized (mMediaPlayerSynchronize)
        {
            if (mMediaPlayer != null && mMp3Paused)
            {
                mMediaPlayer.start();
            }

            // Cleared on every call, so a second resumeMp3 without a pause does not restart
            // playback.
            mMp3Paused = false;
        }
    }

    public void stopMp3()
    {
        // Does nothing when there is no player; otherwise the stop, release and reset all run
        // under the player lock.
        synchronized (mMediaPlayerSynchronize)
        {
            if (mMediaPlayer != null)
            {
                try
                {
                    mMediaPlayer.stop();
                }
                catch (IllegalStateException e)
                {
                	GameLib.logWarning(TAG, "stopMp3(): " + e.toString());
                }
                finally
                {
                    // Make sure the MediaPlayer releases its resources
                    mMediaPlayer.release();

                    // Released and cleared even if stop throws, so the next playMp3 builds a new
                    // player.
                    mMediaPlayer = null;
                    mCurrentPlayingMp3 = null;
                    mMp3Paused = false;
                }
            }
        }
    }

    public FrameLayout getFrameLayout()
    {
        return mLayout;
    }
}
