/*
 * OpenGL surface that hosts the native game. It sets up the EGL context and config, forwards
 * touches to NativeLib, and runs a Renderer on the GL thread that paces frames at about 30 per
 * second. On each frame, unless rendering is paused, the renderer first drains the Runnables
 * queued by runOnOGLThread and then calls NativeLib.step. The surface callbacks call
 * NativeLib.init on the first size change and report a recreated GL context on later creations;
 * after onResume they delay the foreground event by a few frames. Step and system-event calls are
 * made while holding the GameView monitor.
 */
package com.privevia.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class GameView extends GLSurfaceView {
  static String TAG = "GameView";
  static final boolean DEBUG = false;

  public GameView(Context context) {
    super(context);
    init();
  }

  // ---------- Public Functions ----------
  private Queue<Runnable> mOpenGlRunnables = new LinkedList<Runnable>();
  /**
   * Callable from any thread; this lock pairs with the one in onDrawFrame. The Runnable runs on
   * the GL thread before the next NativeLib.step, and while rendering is paused it stays queued.
   */
  public void runOnOGLThread(Runnable r) {
    synchronized (mOpenGlRunnables) {
      mOpenGlRunnables.add(r);
    }
  }

  /**
   * Gates only the queue drain and NativeLib.step; frame pacing and the resume countdown keep
   * running while paused.
   */
  private boolean mPauseRendering = false;
  public void pauseRendering() { mPauseRendering = true; }
  public void resumeRendering() { mPauseRendering = false; }

  /**
   * Set by onResume and consumed by the next onSurfaceChanged, which uses it to start the delayed
   * foreground event.
   */
  private boolean mIsResumed = false;
  @Override
  public void onResume() {
    GameLib.logInfo(TAG, "GameView.onResume()");
    mIsResumed = true;
    super.onResume();
  }

  private ConfigChooser mConfigChooser;

  private void init() {
    mConfigChooser = new ConfigChooser(5, 6, 5, 0, 16, 0, 0);

    // Runs in the constructor, before setRenderer starts the GL thread, so it always precedes
    // NativeLib.init.
    NativeLib.create();

    // The setter exists only from API 11, so older devices skip it; the getter override below
    // reports false for them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setPreserveEGLContextOnPause(true);
    }
    setEGLContextFactory(new ContextFactory());

    // GLSurfaceView requires the context factory and config chooser to be set before setRenderer.
    setEGLConfigChooser(mConfigChooser);
    setRenderer(new Renderer());
  }

  @Override
  public boolean getPreserveEGLContextOnPause() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return false;

    return super.getPreserveEGLContextOnPause();
  }

  private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * EGL attribute for the client API version, paired with GameLib.negotiatedOpenGLVersion, the
     * same value NativeLib.init receives.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
      GameLib.logWarning(TAG, "creating OpenGL ES 2.0 context");
      checkEglError("Before eglCreateContext", egl);
      int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, GameLib.negotiatedOpenGLVersion, EGL10.EGL_NONE };
      EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
      checkEglError("After eglCreateContext", egl);
      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
      egl.eglDestroyContext(display, context);
    }
  }

  private static void checkEglError(String prompt, EGL10 egl) {
    int error;
    // eglGetError reports one error per call, so this loop drains every pending error and logs
    // each in hex.
    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
      Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // For pointer down and pointer up, only the pointer at getActionIndex is reported; for other
    // actions, every pointer is sent with the same code.
    for (int i = 0; i < event.getPointerCount(); ++i) {
      boolean onlyIndex = false;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP: {
          onlyIndex = true;
          break;
        }
      }

      if (!onlyIndex || i == event.getActionIndex()) {
        float x = event.getX(i);
        float y = event.getY(i);

        // Codes passed to native are 0 for down, 1 for up, 2 for move (also used for outside) and
        // 3 for cancel; any other action stays -1 and is not sent.
        int motionEvent = -1;
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN: motionEvent = 0; break;
          case MotionEvent.ACTION_UP: motionEvent = 1; break;
          case MotionEvent.ACTION_MOVE: motionEvent = 2; break;
          case MotionEvent.ACTION_CANCEL: motionEvent = 3; break;
          case MotionEvent.ACTION_OUTSIDE: motionEvent = 2; break;
          case MotionEvent.ACTION_POINTER_DOWN: motionEvent = 0; break;
          case MotionEvent.ACTION_POINTER_UP: motionEvent = 1; break;
        }

        if (motionEvent >= 0) {
          NativeLib.onTouchEvent(event.getPointerId(i), motionEvent, (int) x, (int) y);
        }

        // Once the acting pointer has been sent, the loop stops, since the other pointers did not
        // change state.
        if (onlyIndex) {
          break;
        }
      }
    }

    // Always consumes the event, so the later events of the gesture keep arriving.
    return true;
  }

  private class Renderer implements GLSurfaceView.Renderer {
    /**
     * 0 means normal running; values 1 to 3 count frames after a resume, and no step runs during
     * them.
     */
    private int mResumeStep = 0;
    private boolean mFirst = true;
    private long mLastFrameTime = System.currentTimeMillis();

    public void onDrawFrame(GL10 gl) {
      // Example: onSurfaceChanged sets 1, and the next two frames raise it to 2 and then 3. The
      // third frame sends WILL_ENTER_FOREGROUND and returns it to 0, so stepping resumes on the
      // fourth frame.
      if (mResumeStep > 0) {
        if (mResumeStep < 3) {
          ++mResumeStep;
        }
        else {
          GameLib.logInfo(TAG, "Resuming native app");
          synchronized (GameView.this) {
            NativeLib.onSystemEvent(NativeLib.ESystemEvent.SYSTEM_EVENT_WILL_ENTER_FOREGROUND.ordinal());
          }

          mResumeStep = 0;
        }
      } else {
        final long MS_PER_FRAME = 33;
        // dt is measured before sleeping, from the scheduled start of the previous frame.
        long dt = System.currentTimeMillis() - mLastFrameTime;
        if (dt < MS_PER_FRAME) {
          try {
            Thread.sleep(MS_PER_FRAME - dt);
          } catch (InterruptedException e) {
            // shouldn't happen
            e.printStackTrace();
          }
        }

        final long MAX_CATCHUP = 100L;
        // Under 100 ms the schedule advances by exactly 33 ms, so a late frame shortens the next
        // sleep; for example, dt = 40 skips the sleep and leaves the next frame already 7 ms into
        // its slot. At 100 ms or more the schedule restarts from now, instead of running frames
        // back to back to catch up.
        if (dt < MAX_CATCHUP) {
          mLastFrameTime += MS_PER_FRAME;
        }
        else {
          mLastFrameTime = System.currentTimeMillis();
          GameLib.logInfo("FPS sleep", "Game runs too slow (maybe loading resources). Don't try to catch up. Last frame took " + dt + "ms.");
        }

        if (!mPauseRendering) {
          // The lock is held while each Runnable runs, so callers of runOnOGLThread block until
          // the drain ends. A Runnable that queues another one gets it run in the same drain.
          synchronized (mOpenGlRunnables) {
            while (true) {
              Runnable r = mOpenGlRunnables.poll();
              if (r == null) break;
              r.run();
            }
          }

          // Step and system events hold the GameView monitor, so other code that locks the view
          // cannot run alongside them.
          synchronized (GameView.this) {
            NativeLib.step();
          }
        }
      }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
      GameLib.logInfo(TAG, "onSurfaceChanged(" + width + ", " + height + ")");

      // Rotation is always passed as 0.
      int rotation = 0;
      if (mFirst) {
        GameLib.logInfo(TAG, "Calling native.init(" + width + ", " + height + ", " + rotation + ")");
        NativeLib.init(width, height, rotation, GameLib.negotiatedOpenGLVersion);
      }
      else {
        // Only a size change that follows onResume starts the countdown; any other later change
        // makes no native call here.
        if (mIsResumed) {
          mResumeStep = 1;
        }
      }

      mFirst = false;
      // Cleared on every change, so a later resize does not restart the countdown.
      mIsResumed = false;

      // Remove the resume screen (if there is one)
      GameLib.mContext.removeResumeScreen();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        GameLib.logInfo(TAG, "Surface created");
        // The first creation is handled by init in onSurfaceChanged, so any later creation means
        // the EGL context was rebuilt.
        if (!mFirst) {
          synchronized (GameView.this) {
            NativeLib.onSystemEvent(NativeLib.ESystemEvent.SYSTEM_EVENT_OPEN_GL_CONTEXT_RECREATED.ordinal());
          }
          GameLib.logInfo(TAG, "GL Context recreated");
        }
    }
  }
}
