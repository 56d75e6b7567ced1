/*
 * Callbacks a component registers to follow the activity's resume, pause and destroy.
 */
package com.privevia.game;

public interface OnAppEventListener {
  void onResume();
  void onPause();
  void onDestroy();
}
