package com.privevia.game;

import android.media.SoundPool;
import android.os.SystemClock;

import java.util.ArrayList;

public class Sound {
  private SoundPool mSoundPool;
  private int mSoundPoolHandle;
  private ArrayList<Integer> mStreamIds;
  private long mDurationMillis;
  /** Uptime at which the last started stream ends. */
  private long mPlayingUntil;

  public Sound(SoundPool soundPool, int soundPoolHandle, long durationMillis) {
    mSoundPool = soundPool;
    mSoundPoolHandle = soundPoolHandle;
    mDurationMillis = durationMillis;
    mStreamIds = new ArrayList<Integer>();
  }

  public int play(int playCount) {
    // SoundPool takes extra repeats, not a play count, so 1 plays once and 0 becomes -1, which
    // SoundPool loops forever.
    int streamId = mSoundPool.play(mSoundPoolHandle, 1.0f, 1.0f, 1, playCount - 1 , 1.0f);
    // A stream id of 0 means SoundPool did not start the sound, and it is not tracked.
    if (streamId != 0) {
      mStreamIds.add(streamId);
      // A play count of 0 or less loops until stopped.
      long end = (playCount <= 0) ? Long.MAX_VALUE : SystemClock.uptimeMillis() + playCount * mDurationMillis;
      mPlayingUntil = Math.max(mPlayingUntil, end);
    }
    return streamId;
  }

  public void stop() {
    for (int i=0; i<mStreamIds.size(); i++) {
      int streamId = mStreamIds.get(i);
      mSoundPool.stop(streamId);
    }
    mStreamIds.clear();
    mPlayingUntil = 0;
  }

  /** Frees the sample in the pool; the sound can't be played after this. */
  public void unload() {
    mSoundPool.unload(mSoundPoolHandle);
  }

  public boolean isPlaying() {
    return SystemClock.uptimeMillis() < mPlayingUntil;
  }
}
