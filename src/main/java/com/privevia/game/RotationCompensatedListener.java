/*
 * Wraps a sensor listener and rewrites each event's axes to match the current display rotation
 * before passing the event on. Accuracy changes are passed through unchanged.
 */
package com.privevia.game;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

public class RotationCompensatedListener implements SensorEventListener
{
  private SensorEventListener mListener;
  private Display mDisplay;
  private boolean mLandscapeDisplay;

  public RotationCompensatedListener(SensorEventListener listener, Display display)
  {
    mDisplay = display;
    mListener = listener;

    DisplayMetrics metrics = new DisplayMetrics();
    mDisplay.getMetrics(metrics);
    // Computed once: width over height at the current rotation, inverted when the display is
    // rotated 90 or 270 degrees, tells whether the device's natural orientation is landscape.
    mLandscapeDisplay = metrics.widthPixels > metrics.heightPixels;
    if ((mDisplay.getRotation() == Surface.ROTATION_90) ||
        (mDisplay.getRotation() == Surface.ROTATION_270))
    {
      mLandscapeDisplay = !mLandscapeDisplay;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    mListener.onAccuracyChanged(sensor, accuracy);
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    // Edits the event's values array in place. Example: a natural-landscape device at rotation 0
    // turns (1, 2, 3) into (-2, 1, -3), and a natural-portrait device at rotation 180 gives (-1,
    // -2, -3).
    int dir = 1;
    if ((mDisplay.getRotation() == Surface.ROTATION_90) ||
        (mDisplay.getRotation() == Surface.ROTATION_180))
    {
      dir = -1;
    }

    if (mLandscapeDisplay) {
      float temp = sensorEvent.values[0];
      sensorEvent.values[0] = -sensorEvent.values[1];
      sensorEvent.values[1] = temp;
    }

    sensorEvent.values[0] *= dir;
    sensorEvent.values[1] *= dir;
    sensorEvent.values[2] = -sensorEvent.values[2];

    mListener.onSensorChanged(sensorEvent);
  }
}
