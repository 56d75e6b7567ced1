/*
 * Keeps achievement progress and high scores in two sets of maps: a local set for play while no
 * OpenFeint user is logged in, saved under the "localuser" app folder, and an online set for the
 * current user, saved in a folder named after that user's ID. Every read and update picks its set
 * by OpenFeint.isUserLoggedIn(). The constructor loads the local files, and init() then watches
 * for logins through a delegate and a polling thread, loading the user's files and calling
 * synchronize(). Ids must go through setupAchievement or setupScore before any get or update,
 * since those methods dereference the map entry directly. Login handling and the online part of
 * saveUserData share the mUserLoginSynchronize lock.
 */
package com.privevia.openfeint;

import android.content.Context;
import android.util.Log;

import com.privevia.game.GameLib;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenFeintCache
{
	/**
	 * Used only to resolve the app-private folders that the data files live in.
	 */
	private Context mContext;
	private Map<String, CachedAchievement> mAchievements;
	private Map<String, CachedAchievement> mLocalAchievements;
	private Map<String, CachedScore> mScores;
	private Map<String, CachedScore> mLocalScores;
	/**
	 * Ids registered through setupAchievement, in call order and with duplicates kept;
	 * unloadUserData rebuilds the online map from this list.
	 */
	private List<String> mUsedAchievementIds;
	private List<String> mUsedScoreIds;
	/**
	 * The user whose data the online maps hold, or null. The polling thread compares it with the
	 * current user by object identity, not by userID.
	 */
	private User mLastUser;
	/**
	 * Lock shared by both delegate callbacks, the polling thread and saveUserData, so the online
	 * maps and mLastUser change together.
	 */
	private Object mUserLoginSynchronize;
	private Thread mCheckUserLoginThread;
	
	public OpenFeintCache(Context context)
	{
		mUserLoginSynchronize = new Object();
		mContext = context;
		mAchievements = Collections.synchronizedMap(new HashMap<String, CachedAchievement>());
		mLocalAchievements = Collections.synchronizedMap(new HashMap<String, CachedAchievement>());
		mScores = Collections.synchronizedMap(new HashMap<String, CachedScore>());
		mLocalScores = Collections.synchronizedMap(new HashMap<String, CachedScore>());
		mUsedAchievementIds = new ArrayList<String>();
		mUsedScoreIds = new ArrayList<String>();
		GameLib.logInfo("OpenFeintCache", "Loading local user data.");
		// Local files load before any setup call, so setupAchievement and setupScore find these
		// entries and keep their saved values instead of replacing them with zeros.
		loadLocalData();
	}
	
	public void init()
	{
		// On login, the previous user's data is saved before the maps are reset, so switching
		// users directly loses no progress.
		OpenFeint.setDelegate(new OpenFeintDelegate()
		{	
			@Override
			public void userLoggedIn(CurrentUser user) 
			{
				synchronized(mUserLoginSynchronize)
				{
					GameLib.logInfo("OpenFeintCache", "User logged in. Loading and synchronizing data.");
					if(mLastUser != null)
					{
						GameLib.logInfo("OpenFeintCache", "Unloading previous data.");
						saveUserData();
						unloadUserData();
					}
					mLastUser = user;
					loadUserData();
					synchronize();
				}
			}

			@Override
			public void userLoggedOut(User user) 
			{
				synchronized(mUserLoginSynchronize)
				{
					GameLib.logInfo("OpenFeintCache", "User logged out. Unloading data.");
					unloadUserData();
					mLastUser = null;
				}
			}
		});
		// Every 10 seconds it checks the current user, for logins that arrive without the delegate
		// callback. The loop never exits; an interrupt only shortens one sleep. It never handles a
		// logout, so that stays with the delegate.
		mCheckUserLoginThread = new Thread()
		{
			public void run()
			{
				while (true)
				{
					try { Thread.sleep(10000); } catch(InterruptedException exception) { }
					synchronized(mUserLoginSynchronize)
					{
						User user = OpenFeint.getCurrentUser();
						if(user != null)
						{
							if(mLastUser == null)
							{
								GameLib.logInfo("OpenFeintCache", "User logged in (without callback). Loading and synchronizing data.");
								mLastUser = user;
								loadUserData();
								synchronize();
							}
							else if(user != mLastUser)
							{
								GameLib.logInfo("OpenFeintCache", "User logged in with a new user (without callback). Unloading, loading and synchronizing data.");
								// Same order as the login callback: save the old user's files,
								// reset to defaults, then load the new user's files over them.
								saveUserData();
								unloadUserData();
								mLastUser = user;
								loadUserData();
								synchronize();
							}
						}
					}
				}
			}
        };
        mCheckUserLoginThread.start();
	}

	/**
	 * Locks on this object, not on mUserLoginSynchronize. It does nothing while logged out, so
	 * local entries are never synchronized here.
	 */
	public synchronized void synchronize()
	{
		if(OpenFeint.isUserLoggedIn())
		{
			for(CachedAchievement achievement : mAchievements.values())
				achievement.synchronize();
			for(CachedScore score : mScores.values())
				score.synchronize();
		}
	}
	
	public void submitDeferredAchievements()
	{
		if(OpenFeint.isUserLoggedIn())
		{
			for(CachedAchievement achievement : mAchievements.values())
				achievement.submitDeferredProgression();
		}
		else
		{
			// User is not logged in, so submit the deferred progressions of the local achievements.
			for(CachedAchievement achievement : mLocalAchievements.values())
				achievement.submitDeferredProgression();
		}
	}
	
	/**
	 * The id must have been set up; an id missing from the chosen map throws NullPointerException.
	 */
	public void deferUpdateAchievementProgress(String achievementId, float progress)
	{		
		if(OpenFeint.isUserLoggedIn())
			mAchievements.get(achievementId).deferUpdateProgression(progress);
		else
			mLocalAchievements.get(achievementId).deferUpdateProgression(progress);
	}
	
	public void updateAchievementProgress(String achievementId, float progress)
	{		
		if(OpenFeint.isUserLoggedIn())
			mAchievements.get(achievementId).updateProgression(progress);
		else
			mLocalAchievements.get(achievementId).updateProgression(progress);
	}
	
	public float getAchievementProgress(String achievementId)
	{
		if(OpenFeint.isUserLoggedIn())
			return mAchievements.get(achievementId).getProgress();
		else
			return mLocalAchievements.get(achievementId).getProgress();
	}
	
	public void setUserHighscore(String scoreId, int score)
	{
		if(OpenFeint.isUserLoggedIn())
			mScores.get(scoreId).setValue(score);
		else
			mLocalScores.get(scoreId).setValue(score);
	}
	
	public int getUserHighscore(String scoreId)
	{
		// The stored value is narrowed to int by the cast.
		if(OpenFeint.isUserLoggedIn())
			return (int)mScores.get(scoreId).getValue();
		else
			return (int)mLocalScores.get(scoreId).getValue();
	}	
	
	/**
	 * Reads the local map whatever the login state, so it returns the logged-out score even while
	 * a user is logged in.
	 */
	public int getLocalHighscore(String scoreId)
	{
		return (int)mLocalScores.get(scoreId).getValue();
	}
	
	private void loadLocalData()
	{
		// Load local highscores
		File scoresFile;
		File userDataFolder = mContext.getDir("localuser", Context.MODE_PRIVATE);
		scoresFile = new File(userDataFolder, "scores.dat");
		if(scoresFile.exists())
		{
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(scoresFile)))
			{
				while(true)
				{
					// Reads records until readFromStream returns null. The true argument matches
					// the flag that setupScore gives local entries. If an IOException occurs, it
					// is logged and the records read before it stay in the map.
					CachedScore score = CachedScore.readFromStream(bis, true);
					if(score == null)
						break;
					GameLib.logInfo("OpenFeintCache", "Loaded local score from file: " + score.getScoreId() + " - " + score.getValue());
					mLocalScores.put(score.getScoreId(), score);
				}					
			} 
			catch (IOException e) 
			{
				Log.e("OpenFeintCache", "loadLocalScores: " + e.getMessage());
			}
		}
		
		// Load local achievements
		File achievementsFile;
		achievementsFile = new File(userDataFolder, "achievements.dat");
		if(achievementsFile.exists())
		{
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(achievementsFile)))
			{
				while(true)
				{
					CachedAchievement achievement = CachedAchievement.readFromStream(bis, true);
					if(achievement == null)
						break;
					GameLib.logInfo("OpenFeintCache", "Loaded achievement cache from file: " + achievement.getAchievementId() + " - " + achievement.getProgress());
					mLocalAchievements.put(achievement.getAchievementId(), achievement);
				}					
			} 
			catch (IOException e) 
			{
				Log.e("OpenFeintCache", "loadUserData: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Leaves the local maps untouched. It replaces the online maps with zero-valued entries, one
	 * per set-up id, so getters for those ids still work after logout. Entries that came only from
	 * a file are dropped.
	 */
	private void unloadUserData()
	{
		CachedAchievement.clearLoads();
		mAchievements.clear();
		mScores.clear();
		// Recreate all scores and achievements to default values
		Iterator<String> i = mUsedAchievementIds.iterator(); 
		while(i.hasNext())
		{
			String achievementId = i.next();
			mAchievements.put(achievementId, new CachedAchievement(achievementId, 0f, false));
		}
		
		Iterator<String> i2 = mUsedScoreIds.iterator(); 
		while(i2.hasNext())
		{
			String scoreId = i2.next();
			mScores.put(scoreId, new CachedScore(scoreId, 0, false));
		}
	}
	
	/**
	 * Requires mLastUser to be set, since the folder name comes from its userID. Records read here
	 * overwrite the defaults from unloadUserData or setup. Records for ids never set up are added
	 * too.
	 */
	private void loadUserData()
	{
		// Load achievements
		File achievementsFile;
		File userDataFolder = mContext.getDir("openfeint_" + mLastUser.userID(), Context.MODE_PRIVATE);
		achievementsFile = new File(userDataFolder, "achievements.dat");
		if(achievementsFile.exists())
		{
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(achievementsFile)))
			{
				while(true)
				{
					CachedAchievement achievement = CachedAchievement.readFromStream(bis, false);
					if(achievement == null)
						break;
					GameLib.logInfo("OpenFeintCache", "Loaded achievement cache from file: " + achievement.getAchievementId() + " - " + achievement.getProgress());
					mAchievements.put(achievement.getAchievementId(), achievement);
				}					
			} 
			catch (IOException e) 
			{
				Log.e("OpenFeintCache", "loadUserData: " + e.getMessage());
			}
		}
		
		// Load highscores
		File scoresFile;
		scoresFile = new File(userDataFolder, "scores.dat");
		if(scoresFile.exists())
		{
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(scoresFile)))
			{
				while(true)
				{
					CachedScore score = CachedScore.readFromStream(bis, false);
					if(score == null)
						break;
					GameLib.logInfo("OpenFeintCache", "Loaded score cache from file: " + score.getScoreId() + " - " + score.getValue());
					mScores.put(score.getScoreId(), score);
				}					
			} 
			catch (IOException e) 
			{
				Log.e("OpenFeintCache", "loadUserData: " + e.getMessage());
			}
		}
	}
	
	public void saveUserData()
	{
		GameLib.logInfo("OpenFeintCache", "Saving user data");
		// Online files are written only while logged in, into the folder of mLastUser, and only
		// once the login handling has set it; until then the maps don't hold that user's data yet.
		// The login lock keeps a login from swapping the maps or mLastUser during the save. Local
		// files are always written.
		synchronized(mUserLoginSynchronize)
		{
			if(OpenFeint.isUserLoggedIn() && mLastUser != null)
			{
				// Save achievements
				File achievementsFile;
				File userDataFolder = mContext.getDir("openfeint_" + mLastUser.userID(), Context.MODE_PRIVATE);
				achievementsFile = new File(userDataFolder, "achievements.dat");
				// Each file is deleted and rewritten in full from the map. Records are written in
				// map iteration order. If writing fails partway, a partial file remains.
				if(achievementsFile.exists())
					achievementsFile.delete();
				try {
					achievementsFile.createNewFile(); 
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(achievementsFile))) {
						for(CachedAchievement achievement : mAchievements.values())
							achievement.writeToStream(bos);
						bos.flush();
					}
				} catch (IOException e) {
					Log.e("OpenFeintCache", "saveUserData: " + e.getMessage());
				}
				
				// Save scores
				File scoresFile = new File(userDataFolder, "scores.dat");
				if(scoresFile.exists())
					scoresFile.delete();
				try {
					scoresFile.createNewFile(); 
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(scoresFile))) {
						for(CachedScore score : mScores.values())
							score.writeToStream(bos);
						bos.flush();
					}
				} catch (IOException e) {
					Log.e("OpenFeintCache", "saveUserData: " + e.getMessage());
				}
			}
		}
		
		// Save local achievements
		File localAchievementsFile;
		// The local files are written outside the login lock and whether or not a user is logged
		// in.
		File localUserDataFolder = mContext.getDir("localuser", Context.MODE_PRIVATE);
		localAchievementsFile = new File(localUserDataFolder, "achievements.dat");
		if(localAchievementsFile.exists())
			localAchievementsFile.delete();
		try {
			localAchievementsFile.createNewFile(); 
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localAchievementsFile))) {
				for(CachedAchievement achievement : mLocalAchievements.values())
					achievement.writeToStream(bos);
				bos.flush();
			}
		} catch (IOException e) {
			Log.e("OpenFeintCache", "local saveUserData: " + e.getMessage());
		}
		
		// Save local scores
		File localScoresFile;
		localScoresFile = new File(localUserDataFolder, "scores.dat");
		if(localScoresFile.exists())
			localScoresFile.delete();
		try {
			localScoresFile.createNewFile(); 
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localScoresFile))) {
				for(CachedScore score : mLocalScores.values())
					score.writeToStream(bos);
				bos.flush();
			}
		} catch (IOException e) {
			Log.e("OpenFeintCache", "local saveUserData: " + e.getMessage());
		}
	}
	
	/**
	 * Entries are created only when absent, so loaded values survive. For example, if the local
	 * file held "a1" at progress 50, setupAchievement("a1") keeps 50 and adds an online "a1" at 0
	 * unless a user file has already supplied one.
	 */
	public void setupAchievement(String achievementId)
	{
		mUsedAchievementIds.add(achievementId);
		if(!mLocalAchievements.containsKey(achievementId))
			mLocalAchievements.put(achievementId,  new CachedAchievement(achievementId, 0f, true));
		if(!mAchievements.containsKey(achievementId))
			mAchievements.put(achievementId, new CachedAchievement(achievementId, 0f, false));
	}
	
	/**
	 * Works the same way as setupAchievement: the local entry is created with the true flag, and
	 * existing entries are never reset.
	 */
	public void setupScore(String scoreId)
	{
		mUsedScoreIds.add(scoreId);
		if(!mLocalScores.containsKey(scoreId))
			mLocalScores.put(scoreId, new CachedScore(scoreId, 0, true));
		if(!mScores.containsKey(scoreId))
			mScores.put(scoreId, new CachedScore(scoreId, 0, false));
	}
}
