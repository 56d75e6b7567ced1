/*
 * Caches one leaderboard score locally in a versioned record and reconciles it with the OpenFeint
 * server. Only higher values are kept: setValue uploads a raise at once, and synchronize fetches
 * the user's online score to adopt a higher one or upload the cached one. Local scores skip the
 * network and commit at once.
 */
package com.privevia.openfeint;

import com.privevia.game.GameLib;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CachedScore 
{
  private static final int VERSION = 2;
  
  private String mScoreId;
  private boolean mIsLocal;
  private Leaderboard mLeaderboard;
  private boolean mIsSynchronizing;
  
  private long mScoreValue;
  private boolean mIsDirty;
  private  boolean mIsCommitted;
  
  /**
   * Same layout as writeToStream; returns null on an empty stream or another version byte, and a
   * record read back is always dirty, keeping its committed byte.
   */
  public static CachedScore readFromStream(InputStream bis, boolean isLocal) throws IOException 
  {
    CachedScore cachedScore = null;
    
    if (bis.available() != 0)
    {
      int version = bis.read();
      if (version == VERSION)
      {
        int scoreIdLength = bis.read();
        byte[] idBytes = new byte[scoreIdLength];
        bis.read(idBytes);
        String scoreId = new String(idBytes, "UTF-8");

        byte[] valueBytes = new byte[8];
        bis.read(valueBytes);
        // Eight bytes, big-endian, the order ByteBuffer uses by default on both sides.
        long scoreValue = ByteBuffer.wrap(valueBytes).asLongBuffer().get();
        
        boolean isCommitted = bis.read() == 1;
        
        cachedScore = new CachedScore(scoreId, scoreValue, isLocal);
        cachedScore.mIsCommitted = isCommitted;
      }
    }
    
    return cachedScore;
  }
  
  /**
   * Record layout: version byte, id length byte, id bytes, value as an 8-byte big-endian long,
   * then a committed byte; the id length must fit one byte.
   */
  public void writeToStream(OutputStream bos) throws IOException 
  {
    if (mScoreId.length() > 255)
      throw new Error("Too long score id");
   
    bos.write(VERSION);
    bos.write(mScoreId.length());
    bos.write(mScoreId.getBytes("UTF-8"));
    
    byte[] valueBytes = new byte[8];
    ByteBuffer.wrap(valueBytes).asLongBuffer().put(mScoreValue);
    bos.write(valueBytes);
    
    bos.write(mIsCommitted ? 1 : 0);   
  }
  
  public CachedScore(String scoreId, long value, boolean isLocal)
  {
    mScoreId = scoreId;
    // Ids starting with "ONLYLOCAL" are local whatever isLocal says; those get no Leaderboard and
    // never reach the network.
    mIsLocal = isLocal || mScoreId.startsWith("ONLYLOCAL");
    if (!mIsLocal)
      mLeaderboard = new Leaderboard(scoreId);
    
    mScoreValue = value;
    mIsDirty = true;
    mIsCommitted = false;
  }
  
  public String getScoreId()
  {
    return mScoreId;
  }
  
  public long getValue()
  {
    return mScoreValue;
  }
  
  /**
   * Example: with 500 cached, a call with 300 changes nothing, while 800 is stored and uploaded at
   * once, even while a synchronize is in flight.
   */
  public void setValue(long value)
  {
    // Only a higher value is stored and uploaded
    if (value > mScoreValue)
    {
      mScoreValue = value;
      mIsDirty = true;
      mIsCommitted = false;

      upload();
    }
  }
  
  public boolean isDirty()
  {
    return mIsDirty;
  }
 
  /**
   * There is no queue here: each call sends its own request unless one is already in flight, as
   * mIsSynchronizing tracks.
   */
  public void synchronize()
  {
    if (mIsLocal)
    {
      mIsDirty = false;
      mIsCommitted = true;
    }
    else if (!mIsSynchronizing)
    {
      mIsSynchronizing = true;
      mLeaderboard.getUserScore(OpenFeint.getCurrentUser(), new Leaderboard.GetUserScoreCB() 
      {
        public void onSuccess(Score score) 
        {
          mIsSynchronizing = false;

          if (score == null)
          {
            // No score uploaded yet, upload that first
            GameLib.logInfo("OpenFeintCache", "No score uploaded yet. Process to upload it.");
            
            // With nothing on the server and a zero cache there is nothing worth submitting, so
            // the score is marked committed as is.
            if (mScoreValue == 0)
            {
              // No score uploaded yet and we have no score to upload
              mIsDirty = false;
              mIsCommitted = true;
            }
            else
            {
              mIsDirty = true;
              mIsCommitted = false;
              upload();
            }
          }
          else if (score.score > mScoreValue) 
          {
            // Online score is higher, update score to new high score
            GameLib.logInfo("OpenFeintCache", "Cached score updated " + mScoreId + ". " + mScoreValue + " -> " + score.score);
            mScoreValue = score.score;
           
            mIsDirty = false;
            mIsCommitted = true;
          }
          else if (score.score == mScoreValue) 
          {
            // Scores are even, no need to highscore or save
            GameLib.logInfo("OpenFeintCache", "Cached score was already updated " + mScoreId);
            
            mIsDirty = false;
            mIsCommitted = true;
          }
          else
          {
            GameLib.logInfo("OpenFeintCache", "Cached score (" + mScoreValue + ") is higher than online (" + score.score + "). Process to upload it.");
            
            mIsDirty = true;
            mIsCommitted = false;
            
            upload();
          }
        }
  
        // A failed query leaves the cached value and flags as they were, and a later synchronize
        // queries again.
        public void onFailure(String exceptionMessage) 
        {
          mIsSynchronizing = false;
          GameLib.logWarning("OpenFeintCache", "Score failed to load " + mScoreId + ": " + exceptionMessage);
        }
      });
    }
  }
  
  /**
   * Remote scores are sent only when uncommitted and the network is up; with no network or a
   * failed submit the flags stay dirty until a later setValue or synchronize triggers another
   * upload.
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
        // Upload changed score, 
        final long scoreValue = mScoreValue;
        GameLib.logInfo("OpenFeintCache", "Uploading score " + mScoreId + ": " + scoreValue);
          
        Score score = new Score(scoreValue);
        score.submitTo(mLeaderboard, new Score.SubmitToCB() 
        {
          @Override
          public void onSuccess(boolean newHighScore) 
          {
            // Only set score as uploaded if it wasn't updated since last time we started uploading
            if (scoreValue == mScoreValue)
            {
              mIsDirty = false;
              mIsCommitted = true;
            }
          }

          @Override
          public void onFailure(String exceptionMessage) 
          {
            GameLib.logInfo("OpenFeintCache", "Failed to upload score: " + exceptionMessage);
          }
        });
      }
      else
      {
        GameLib.logInfo("OpenFeintCache", "Ignoring score upload because OpenFeint is not connected.");
      }
    }
  }
}
