/*
 * Declares the JNI entry points into the native game library, covering lifecycle, input, audio,
 * Tapjoy and billing callbacks. The static block loads the libraries when the class is first
 * initialized, so the first call to any of these methods triggers it.
 */
package com.privevia.game;

public class NativeLib {
  
  // ----- General -----
  public static native void create();
  public static native void init(int width, int height, int rotation, int openGLVersion);
  
  public static native void step();
  
  /**
   * Values cross to native as ordinal(), so reordering or inserting constants changes the numbers
   * native receives; for example, WILL_ENTER_FOREGROUND is 4 and OPEN_GL_CONTEXT_RECREATED is 6.
   */
  public enum ESystemEvent {
    SYSTEM_EVENT_WILL_RESIGN_ACTIVE,
    SYSTEM_EVENT_DID_BECOME_ACTIVE,
    SYSTEM_EVENT_WILL_TERMINATE,
    SYSTEM_EVENT_DID_ENTER_BACKGROUND,
    SYSTEM_EVENT_WILL_ENTER_FOREGROUND,
    SYSTEM_EVENT_OPEN_GL_CONTEXT_DESTROYED,
    SYSTEM_EVENT_OPEN_GL_CONTEXT_RECREATED,
  };
  public static native void onSystemEvent(int systemEvent);
  
  public static native void updateScreenSize(int width, int height);
  public static native void updateOrientation(int orientation);
  
  public static native void destroy();
  
  
  // ----- User Interaction -----
  public static native void onTouchEvent(int pointerId, int motionEvent, int x, int y);
  public static native void onAccelerometer(float x, float y, float z);
  
  public static native void onKeyDown(int keyCode);
  public static native void onKeyUp(int keyCode);
  
  
  // ----- Tapjoy -----
  public static native void tapjoyProductDownloaded(int requestId, String productId, int status);
  
  
  // ----- OpenSL -----
  public static native int openSLCreate();
  
  // ----- InApp Billing -----
  public static native void inAppBillingBillingSupported(boolean result);
  public static native void inAppBillingRestoreTransactionsResponse(int error);
  /**
   * InAppBillingLib passes the product id as the first argument.
   */
  public static native void inAppBillingPurchaseResponse(String errorMessage, int status);
  public static native void inAppBillingPurchaseStateChange(int purchaseState, String productId, String orderId, String developerPayload, String signedData);
  
  
  static {
    // The OpenSL library loads only on API 9 or later, and before "game", so on those devices it
    // is in place first.
    if (SoundLib.openSLAvailable()) {
      System.loadLibrary("platformcommonopensl");
    }
    
    System.loadLibrary("game");
  }
}
