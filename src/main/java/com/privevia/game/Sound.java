package com.privevia.game;

import android.media.SoundPool;

import java.util.ArrayList;

public class Sound {
  private SoundPool mSoundPool;
  private int mSoundPoolHandle;
  private ArrayList<Integer> mStreamIds;

  public Sound(SoundPool soundPool, int soundPoolHandle) {
    mSoundPool = soundPool;
    mSoundPoolHandle = soundPoolHandle;
    mStreamIds = new ArrayList<Integer>();
  }

  public int play(int loop) {
    // loop is a play count while SoundPool takes extra repeats, so 1 plays once and 0 becomes -1,
    // which SoundPool loops forever.
    int streamId = mSoundPool.play(mSoundPoolHandle, 1.0f, 1.0f, 1, loop - 1 , 1.0f);
    // A stream id of 0 means SoundPool did not start the sound, and it is not tracked.
    if (streamId != 0) {
      mStreamIds.add(Integer.valueOf(streamId));
    }
    return streamId;
  }

  public void stop() {
    for (int i=0; i<mStreamIds.size(); i++) {
      int streamId = mStreamIds.get(i).intValue();
      mSoundPool.stop(streamId);
    }
    mStreamIds.clear();
  }

  public boolean isPlaying() {
    return false;
  }
}
