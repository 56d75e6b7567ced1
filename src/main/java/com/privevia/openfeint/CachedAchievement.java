/*
 * Caches one achievement's progress locally, saves it as a small versioned record, and reconciles
 * it with the OpenFeint server. Progress only rises through the update paths, and a deferred value
 * can be held back and submitted later. Each synchronize call puts the achievement on one static
 * queue that loads one server record at a time; the load either adopts a higher online value or
 * uploads the higher cached one. Local achievements skip the network and are marked committed at
 * once.
 */
package com.privevia.openfeint;

import android.os.Handler;
import android.os.Looper;

import com.privevia.game.GameLib;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class CachedAchievement
{
  /**
   * Written as the first byte of each record; readFromStream returns null for any other value, so
   * records in another layout are dropped rather than misread.
   */
  private static final int VERSION = 2;
  
  private String mAchievementId;
  private Achievement mAchievement;
  private boolean mIsLocal;
  /**
   * Set while the achievement waits in the load queue or is loading; it blocks duplicate queueing
   * and holds back direct uploads, since the load uploads itself if the cache is ahead.
   */
  private boolean mIsSynchronizing;
  
  private float mProgress;
  private float mDeferredProgress;
  private boolean mIsDirty;
  private  boolean mIsCommitted;

  /**
   * Waiting loads in order; the list also serves as the lock guarding itself and
   * mCurrentLoadingAchievement.
   */
  private static LinkedList<CachedAchievement> mLoadAchievements = new LinkedList<CachedAchievement>();
  /**
   * The one achievement whose load is in flight; null lets loadNextAchievement start the next.
   */
  private static CachedAchievement mCurrentLoadingAchievement;
  /** A load that failed is queued again after this pause, on the main thread. */
  private static final long RETRY_DELAY_MILLIS = 10000;
  private static final Handler mRetryHandler = new Handler(Looper.getMainLooper());
  
  /**
   * Reads the layout writeToStream produces and returns null on an empty stream or another version
   * byte. The result comes from the constructor, so it is always dirty, with the committed flag
   * taken from the record.
   */
  public static CachedAchievement readFromStream(InputStream bis, boolean isLocal) throws IOException 
  {
    CachedAchievement cachedAchievement = null;
    
    if (bis.available() != 0)
    {
      int version = bis.read();
      if (version == VERSION)
      {
        int achievementIdLength = bis.read();
        byte[] idBytes = new byte[achievementIdLength];
        bis.read(idBytes);
        String achievementId = new String(idBytes, "UTF-8");

        byte[] progressBytes = new byte[4];
        bis.read(progressBytes);
        float progress = ByteBuffer.wrap(progressBytes).asFloatBuffer().get();
        
        byte[] deferredProgressBytes = new byte[4];
        bis.read(deferredProgressBytes);
        float deferredProgress = ByteBuffer.wrap(deferredProgressBytes).asFloatBuffer().get();
        
        boolean isCommitted = bis.read() == 1;
        
        cachedAchievement = new CachedAchievement(achievementId, progress, isLocal);
        cachedAchievement.mDeferredProgress = deferredProgress;
        cachedAchievement.mIsCommitted = isCommitted;
      }
    }
    
    return cachedAchievement;
  }
  
  /**
   * Record layout: version byte, id length byte, id bytes, progress and deferred progress as
   * 4-byte big-endian floats, then a committed byte.
   */
  public void writeToStream(OutputStream bos) throws IOException 
  {
    if (mAchievementId.length() > 255)
      throw new Error("Too long achievement id");
   
    bos.write(VERSION);
    bos.write(mAchievementId.length());
    bos.write(mAchievementId.getBytes("UTF-8"));
    
    byte[] progressBytes = new byte[4];
    ByteBuffer.wrap(progressBytes).asFloatBuffer().put(mProgress);
    bos.write(progressBytes);

    byte[] deferredProgressBytes = new byte[4];
    ByteBuffer.wrap(deferredProgressBytes).asFloatBuffer().put(mDeferredProgress);
    bos.write(deferredProgressBytes);
    
    bos.write(mIsCommitted ? 1 : 0);   
  }
  
  public CachedAchievement(String achievementId, float progress, boolean isLocal)
  {
    mAchievementId = achievementId;
    mIsLocal = isLocal || mAchievementId.startsWith("ONLYLOCAL");
    if (!mIsLocal)
      mAchievement = new Achievement(mAchievementId);
    
    mProgress = progress;
    mDeferredProgress = progress;
    mIsDirty = true;
    mIsCommitted = false;
  }
  
  public String getAchievementId()
  {
    return mAchievementId;
  }
  
  public boolean isDirty()
  {
    return mIsDirty;
  }

  public boolean isCommitted()
  {
    return mIsCommitted;
  }
 
  /**
   * Queues one server load; further calls are ignored until that load finishes or is dropped.
   */
  public void synchronize()
  {
    if (!mIsSynchronizing)
    {
      mIsSynchronizing = true;
      addLoadAchievement(this);
    }
  }
  
  /**
   * Local achievements commit without network. A remote one is sent only when uncommitted and the
   * network is up; otherwise it stays dirty until a later update or load uploads it.
   */
  private void upload()
  {
    if (mIsLocal)
    {
      mIsDirty = false;
      mIsCommitted = true;
    }
    else if (!mIsCommitted)
    {
      if (OpenFeint.isNetworkConnected())
      {
        // Upload changed achievement, 
        final float progress = mProgress;
        GameLib.logInfo("OpenFeintCache", "Uploading achievement progress " + mAchievementId + ": " + progress);
          
        mAchievement.updateProgression(progress, new Achievement.UpdateProgressionCB() 
        {
          @Override
          public void onSuccess(boolean newUnlock) 
          {
            // Only set achievement as uploaded if it wasn't updated since last time we started uploading
            if (progress == mProgress)
            {
              // For example, if 50 is sent and setProgress(70) runs before success, 50 != 70 and
              // the entry stays dirty and uncommitted.
              mIsDirty = false;
              mIsCommitted = true;
            }
          }

          @Override
          public void onFailure(String exceptionMessage) 
          {
            GameLib.logInfo("OpenFeintCache", "Failed to upload achievement: " + exceptionMessage);
            super.onFailure(exceptionMessage);
          }
        });
      }
      else
      {
        GameLib.logInfo("OpenFeintCache", "Ignoring score upload because OpenFeint is not connected.");
      }
    }
  }
  
  public void setProgress(float progress)
  {
    mProgress = progress;
    mIsDirty = true;
    mIsCommitted = false;
  }

  public float getProgress()
  {
    // Reports the larger of progress and deferred progress, e.g. progress 40 with deferred 70
    // gives 70.
    return mProgress > mDeferredProgress ? mProgress : mDeferredProgress;
  }

  /**
   * Example: with progress 40, a call with 30 changes nothing, while 60 is stored and uploaded at
   * once, unless a load is pending, which compares and uploads itself.
   */
  public void updateProgression(float progress)
  {
    // Only increases of the progress are accepted
    if (progress > mProgress)
    {
      mProgress = progress;
      mIsDirty = true;
      mIsCommitted = false;

      if (!mIsSynchronizing)
        upload();
    }
  }
  
  /**
   * Compares only with mProgress, not with an earlier deferred value, and marks nothing dirty;
   * with progress 40 and deferred 70, a call with 50 sets deferred to 50.
   */
  public void deferUpdateProgression(float progress)
  {
    if (progress > mProgress)
    {
      mDeferredProgress = progress;
    }
  }
  
  public void submitDeferredProgression()
  {
    if (mProgress < mDeferredProgress && !mIsSynchronizing)
    {
      mProgress = mDeferredProgress;
      mIsDirty = true;
      mIsCommitted = false;

      upload();
    }
  }
  
  /**
   * Local entries finish at once and start the next queued load directly; remote ones start it
   * only from the load callback, keeping one load at a time.
   */
  private void loadAchievement()
  {
    if (mIsLocal)
    {
      mIsSynchronizing = false;

      mIsDirty = false;
      mIsCommitted = true;
      
      synchronized (mLoadAchievements)
      {
        mCurrentLoadingAchievement = null;
      }
      loadNextAchievement();
    }
    else
    {
      mAchievement.load(new Achievement.LoadCB()
      {
        public void onSuccess() 
        {
          mIsSynchronizing = false;
          
          // Compares the server's percentComplete with the cache: higher is adopted, equal just
          // commits, lower uploads the cached value.
          if (mAchievement.percentComplete > mProgress) 
          {
            // Online progress is larger, take it over
            GameLib.logInfo("OpenFeintCache", "Cached achievement progress updated " + mAchievementId + ". " + mProgress + " -> " + mAchievement.percentComplete);
            mProgress = mAchievement.percentComplete;
           
            mIsDirty = false;
            mIsCommitted = true;
          }
          else if (mAchievement.percentComplete == mProgress) 
          {
            // Progress is even, nothing to upload
            GameLib.logInfo("OpenFeintCache", "Cached achievement progress was already updated " + mAchievementId);
            
            mIsDirty = false;
            mIsCommitted = true;
          }
          else
          {
            GameLib.logInfo("OpenFeintCache", "Cached achievement progress (" + mProgress + ") is higher than online (" + mAchievement.percentComplete + "). Process to upload it.");
            
            mIsDirty = true;
            mIsCommitted = false;
            
            upload();
          }
          
          // Cleared first because loadNextAchievement starts a new load only when this is null.
          synchronized (mLoadAchievements)
          {
            mCurrentLoadingAchievement = null;
          }
          loadNextAchievement();
        }
  
        public void onFailure(String exceptionMessage) 
        {
          GameLib.logWarning("OpenFeintCache", "Achievement failed to load " + mAchievementId + ": " + exceptionMessage);
          
          synchronized (mLoadAchievements)
          {
            mCurrentLoadingAchievement = null;
          }
          
          // A missing achievement definition is skipped. Other failures are queued again after
          // RETRY_DELAY_MILLIS and stay synchronizing until then, so synchronize can't queue them
          // twice. The queue goes on with the next achievement meanwhile.
          if (exceptionMessage.contains("Couldn't find AchievementDefinition"))
            mIsSynchronizing = false;
          else
            mRetryHandler.postDelayed(new Runnable()
            {
              public void run()
              {
                // Requeues this same object; its mIsSynchronizing is still true, so this retry is
                // its only way back into the queue.
                addLoadAchievement(CachedAchievement.this);
              }
            }, RETRY_DELAY_MILLIS);
          loadNextAchievement();
        }
      });
    }
  }
  
  private static void addLoadAchievement(CachedAchievement cachedAchievement)
  {
    synchronized (mLoadAchievements)
    {
      mLoadAchievements.addLast(cachedAchievement);
    }
    loadNextAchievement();
  }
  
  private static void loadNextAchievement()
  {
    synchronized (mLoadAchievements)
    {
      if (mCurrentLoadingAchievement == null && mLoadAchievements.size() > 0)
      {
        mCurrentLoadingAchievement = mLoadAchievements.removeFirst();
        GameLib.logInfo("OpenFeintCache", "Loading achievement " + mCurrentLoadingAchievement.mAchievementId);
        // Runs while holding the lock; a local entry re-enters the lock and calls
        // loadNextAchievement again, so consecutive local entries drain in one call chain.
        mCurrentLoadingAchievement.loadAchievement();
      }
    }
  }
  
  /**
   * Empties only the waiting queue and drops the retries waiting to join it. A load already in
   * flight still completes and starts whatever is queued next.
   */
  public static void clearLoads()
  {
    synchronized (mLoadAchievements)
    {
      mLoadAchievements.clear();
    }
    mRetryHandler.removeCallbacksAndMessages(null);
  }
}
