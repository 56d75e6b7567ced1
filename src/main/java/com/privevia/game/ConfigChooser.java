/*
 * Picks the EGL config a GLSurfaceView renders with. The constructor stores the wanted channel,
 * depth, stencil and sample counts. chooseConfig then asks EGL for every OpenGL ES 2 config with
 * at least 4 bits per colour channel and the given sample count, and walks that list for the first
 * one whose exact sizes meet the stored values.
 */
package com.privevia.game;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2 config whose red, green, blue and alpha sizes match exactly and whose
 * depth and stencil sizes are at least those asked for.
 */
class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
  /**
   * EGL10 has no constant for the ES 2 renderable bit, so it is declared here and passed under
   * EGL_RENDERABLE_TYPE.
   */
  private static final int EGL_OPENGL_ES2_BIT = 4;

  private int mRedSize;
  private int mGreenSize;
  private int mBlueSize;
  private int mAlphaSize;
  private int mDepthSize;
  private int mStencilSize;
  private int mSamples;

  public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int samples) {
    mRedSize = r;
    mGreenSize = g;
    mBlueSize = b;
    mAlphaSize = a;
    mDepthSize = depth;
    mStencilSize = stencil;
    mSamples = samples;
  }

  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    int[] attribs = {
      EGL10.EGL_RED_SIZE, 4,
      EGL10.EGL_GREEN_SIZE, 4,
      EGL10.EGL_BLUE_SIZE, 4,
      EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
      EGL10.EGL_SAMPLES, mSamples,
      EGL10.EGL_NONE
    };

    // The first call passes no array and only counts the matches; the second call fills an array
    // of that size. Zero matches throw before any array is made.
    int[] numConfigs = new int[1];
    egl.eglChooseConfig(display, attribs, null, 0, numConfigs);
    if (numConfigs[0] <= 0) {
      throw new IllegalArgumentException("No configs match configSpec");
    }
    EGLConfig[] configs = new EGLConfig[numConfigs[0]];
    egl.eglChooseConfig(display, attribs, configs, numConfigs[0], numConfigs);

    // Configs are taken in EGL's order. For a request of 5, 6, 5, 0 with depth 16, a 5/6/5/0
    // config with depth 24 passes, while an 8/8/8/8 config is skipped even though EGL matched it.
    // When none passes, the method returns null.
    for (EGLConfig config : configs) {
      int d = attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
      int s = attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
      if (d < mDepthSize || s < mStencilSize) continue;

      if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
          && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
          && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
          && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize) {
        return config;
      }
    }
    return null;
  }

  /**
   * A query that EGL rejects reads as 0. It then fails any depth or stencil minimum above 0, and
   * it matches only a wanted channel size of 0.
   */
  private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
    int[] value = new int[1];
    return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
  }
}
