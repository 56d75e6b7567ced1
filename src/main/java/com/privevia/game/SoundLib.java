/*
 * Audio bridge for the native game. Short sounds are written to a temporary WAV file, loaded into
 * one shared SoundPool and wrapped in Sound objects. MP3 data is cached as a file, and its
 * playback is delegated to the activity in GameLib.mContext. Both kinds come back as int handles,
 * which are map keys offset by 10000, with -1 meaning the load failed. initSound must run before
 * any sound is loaded, and the sound and MP3 counters are separate, so the same number can name
 * one of each.
 */
package com.privevia.game;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SoundLib {
  /**
   * Passed to SoundPool as its maximum number of simultaneous streams.
   */
  public static final int MAX_NUMBER_OF_ACTIVE_SOUNDS = 10;

  /**
   * Keys start at 1, so the first handle is 10001; toIndex undoes the offset for lookups.
   */
  private static int toHandle(int index) {
    return index + 10000;
  }

  private static int toIndex(int handle) {
    return handle - 10000;
  }

  // ----- Native Methods -----
  public static int openSLCreate() {
    int createResult = 0;
    // Returns 0 when OpenSL is not available, and otherwise whatever native creation returns.
    if (openSLAvailable()) {
      createResult = NativeLib.openSLCreate();
    }

    return createResult;
  }

  public static boolean openSLAvailable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
  }

  // ----- Sound -----
  private static HashMap<Integer, Sound> mSoundHandles;
  private static int mNextSoundHandleId = 1;
  private static SoundPool mSoundPool;

  static public void initSound() {
    mSoundHandles = new HashMap<Integer, Sound>();
    mSoundPool = new SoundPool(MAX_NUMBER_OF_ACTIVE_SOUNDS, AudioManager.STREAM_MUSIC, 0);
    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        GameLib.logInfo("Sound", "Loaded " + sampleId + ". Status: " + status);
      }
    });
  }

  static public void releaseSound() {
    // This overload takes no handle and frees the whole shared pool rather than one sound.
    mSoundPool.release();
  }

  static public int loadSound(byte[] soundData) {
    int resultHandle = -1;

    // One fixed file name is reused for every load and deleted first, so createNewFile below
    // creates it fresh and the new data is written.
    final String TEMP_FILE_NAME = "tempsound.wav";
    File cacheFile = new File(GameLib.mContext.getCacheDir(), TEMP_FILE_NAME);
    if (cacheFile.exists()) {
      cacheFile.delete();
    }

    try {
      // The padded data is both written to disk and used to compute the duration that Sound relies
      // on for isPlaying.
      byte[] paddedSound = WavUtil.padWavFile(soundData);
      boolean createResult = cacheFile.createNewFile();
      if (createResult) {
        FileOutputStream out = new FileOutputStream(cacheFile);
        out.write(paddedSound);
        out.close();
      }

      // Loads at priority 1; completion is reported asynchronously to the listener set in
      // initSound.
      int soundPoolHandle = mSoundPool.load(cacheFile.getAbsolutePath(), 1);
      GameLib.logInfo("Sound", "Started loading " + soundPoolHandle + ".");

      Sound sound = new Sound(mSoundPool, soundPoolHandle, WavUtil.getDurationMillis(paddedSound));

      // Stored only when nothing above threw; on an IOException the counter does not advance and
      // -1 is returned.
      mSoundHandles.put(mNextSoundHandleId, sound);
      resultHandle = toHandle(mNextSoundHandleId);
      ++mNextSoundHandleId;
    }
    catch (IOException e) {
      GameLib.logWarning("Sound", "loadSound failed: " + e.toString());
    }
    finally {
      // The temporary file is removed whether or not loading succeeded.
      cacheFile.delete();
    }

    return resultHandle;
  }

  static public boolean isSoundPlaying(int soundHandle) {
    Sound sound = mSoundHandles.get(toIndex(soundHandle));
    return sound.isPlaying();
  }

  static public void playSound(int soundHandle, int playCount) {
    GameLib.logInfo("GL2JNILib", "Playing sound: " + soundHandle);
    try {
      // An unknown handle gives null here, and the resulting exception is caught and logged
      // instead of reaching native.
      Sound sound = mSoundHandles.get(toIndex(soundHandle));
      int streamId = sound.play(playCount);
      // A stream id of 0 means SoundPool did not start playback.
      if (streamId != 0) {
        GameLib.logInfo("GL2JNILib", "Played sound");
      }
      else {
        GameLib.logInfo("GL2JNILib", "Too many active sound");
      }
    }
    catch (Exception e) {
      GameLib.logWarning("GL2JNILib", "Exception when playing sound: " + e.toString());
    }
  }

  static public void stopSound(int soundHandle) {
    Sound sound = mSoundHandles.get(toIndex(soundHandle));
    sound.stop();
  }

  static public void releaseSound(int soundHandle) {
    Sound sound = mSoundHandles.get(toIndex(soundHandle));
    sound.stop();
    sound.unload();
    // Streams are stopped and the sample unloaded before the entry is dropped; the handle is never
    // reused, since the counter only grows.
    mSoundHandles.remove(toIndex(soundHandle));
  }
  
  // ----- MP3 -----
  private static HashMap<Integer, File> mMp3Handles = new HashMap<Integer, File>();
  private static int mNextMp3HandleId = 1;

  static public int loadMp3(String fileName, byte[] soundData) {
    int resultHandle = -1;

    // Slashes become underscores, so the whole path maps to one file in the cache directory; for
    // example, "music/a.mp3" becomes "music_a.mp3".
    String cachePath = fileName.replace('/', '_');
    File cacheFile = new File(GameLib.mContext.getCacheDir(), cachePath);
    // A cached file of the same length is kept and reused; createNewFile then returns false and
    // nothing is written.
    if (cacheFile.exists() && cacheFile.length() != soundData.length) {
      cacheFile.delete();
    }

    try {
      boolean createResult = cacheFile.createNewFile();
      if (createResult) {
        FileOutputStream out = new FileOutputStream(cacheFile);
        out.write(soundData);
        out.close();
      }

      // Each load adds a new handle, even for data already loaded, and every such handle points at
      // the same File.
      mMp3Handles.put(mNextMp3HandleId, cacheFile);
      resultHandle = toHandle(mNextMp3HandleId);
      ++mNextMp3HandleId;
    }
    catch (IOException e) {
      // do nothing
    }

    return resultHandle;
  }

  static public boolean isMp3Playing(int mp3Handle) {
    // Playback state and control live in the activity and are keyed by the cached File.
    return GameLib.mContext.isMp3Playing(mMp3Handles.get(toIndex(mp3Handle)));
  }

  static public void playMp3(int mp3Handle, int playCount) {
    GameLib.mContext.playMp3(mMp3Handles.get(toIndex(mp3Handle)), playCount);
  }

  static public void stopMp3(int mp3Handle) {
    GameLib.mContext.stopMp3(mMp3Handles.get(toIndex(mp3Handle)));
  }

  static public void releaseMp3(int mp3Handle) {
    GameLib.mContext.stopMp3(mMp3Handles.get(toIndex(mp3Handle)));
    // Playback stops before the entry is dropped, and the cached file stays on disk.
    mMp3Handles.remove(toIndex(mp3Handle));
  }
}
