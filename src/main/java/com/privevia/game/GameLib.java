/*
 * Static bridge between the native game and the Android activity held in mContext. It stores the
 * display and OpenGL values the native side negotiates, answers queries for language and device
 * identifiers, and posts UI actions (browser, toast, sending the app to the background) onto the
 * UI thread with runOnUiThread. mContext must be set before any method that reads it is called. Of
 * the public methods, only setupPlatform, getLanguageCode and the logging helpers work without it.
 * Device ids are built from the Wi-Fi MAC address and the package name, and md5 hashes them into
 * lowercase hex.
 */
package com.privevia.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GameLib {
  /**
   * Every UI, device and sensor call below goes through this activity, and it is null until
   * assigned, so those calls need it set first.
   */
  public static GameActivity mContext = null;

  /**
   * These hold the values recorded by setupPlatform; GameView reads negotiatedOpenGLVersion both
   * when it creates the EGL context and when it calls NativeLib.init.
   */
  public static int negotiatedWidth;
  public static int negotiatedHeight;
  public static int negotiatedRotation;
  public static int negotiatedOpenGLVersion;
  public static void setupPlatform(int width, int height, int rotation, int openGLVersion) {
    negotiatedWidth = width;
    negotiatedHeight = height;
    negotiatedRotation = rotation;
    negotiatedOpenGLVersion = openGLVersion;
  }

  public static String getLanguageCode() {
    Locale locale = Locale.getDefault();
    String languageCode = locale.getLanguage();

    logInfo(TAG, "Returned language code: " + languageCode);

    return languageCode;
  }

  /**
   * Hashes the ANDROID_ID string to an int with String.hashCode, returning -1 when the setting is
   * null.
   */
  public static int getSomeDeviceId() {
    String id = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    int hash = -1;
    if (id != null) {
      hash = id.hashCode();
    }

    logInfo(TAG, "Returned device id: " + hash);

    return hash;
  }

  public static String getDeviceIdFromMacAndBundle() {
    String macAddress = getMacAddress();
    String bundleName = mContext.getPackageName();
    // A null MAC address (no Wi-Fi service or no connection info) becomes the text "null" in this
    // concatenation, so the id then varies only with the package name.
    String mixed = macAddress + bundleName;
    return md5(mixed);
  }

  public static String getDeviceIdFromMacAndBundleWithSalt(String salt) {
    String MD5MacAndBundle = getDeviceIdFromMacAndBundle();
    String MD5WithSalt = md5(salt + MD5MacAndBundle);
    // The result is 64 hex characters: the unsalted 32-character hash, followed by the hash of the
    // salt plus that hash.
    String result = MD5MacAndBundle + MD5WithSalt;

    return result;
  }

  public static void showWebView(final String uri) {
    // The intent is started on the UI thread, so this may be called from the GL or native thread.
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        mContext.startActivity(browserIntent);
      }
    });
  }

  public static void showToast(final String title, final String message) {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(mContext, title + "\n" + message, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  public static void hideApplication() {
    mContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Passing true lets the task move to the back even when this activity is not its root.
        mContext.moveTaskToBack(true);
      }
    });
  }

  public static void initAccelerometer() {
    mContext.initAccelerometer();
  }

  public static void releaseAccelerometer() {
    mContext.releaseAccelerometer();
  }

  public static final String TAG = "GameLib";
  /**
   * This is a compile-time constant, so setting it to false drops the Log calls from both helpers.
   */
  public static final boolean LOGGING = true;
  public static void logWarning(String tag, String message) {
    if (LOGGING) {
      Log.w(tag, message);
    }
  }

  public static void logInfo (String tag, String message) {
    if (LOGGING) {
      Log.i(tag, message);
    }
  }

  private static final String md5(final String input) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII input is hashed as that charset
      // encodes it.
      digest.update(input.getBytes());
      byte messageDigest[] = digest.digest();

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++)
      {
        // Masking with 0xFF turns the signed byte into 0..255, and the loop pads it to two digits;
        // for example, byte 0x0A gives "a", which becomes "0a".
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        while (h.length() < 2) {
          h = "0" + h;
        }
        hexString.append(h);
      }
      return hexString.toString();
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when MD5 is unavailable, in which case callers get an empty string.
    return "";
  }

  private static String getMacAddress() {
    // Returns null when the Wi-Fi service or its connection info is missing.
    WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    String macAddress = null;
    if (wifiMan != null) {
      WifiInfo wifiInf = wifiMan.getConnectionInfo();
      if (wifiInf != null) {
        macAddress = wifiInf.getMacAddress();
      }
    }
    return macAddress;
  }
}
