package com.privevia.openfeint;

import android.os.Handler;

import com.privevia.game.GameLib;
import com.privevia.game.OnAppEventListener;
import com.openfeint.api.Notification;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.ui.Dashboard;

/**
 * The OpenFeint library used to integrate key OpenFeint functionalities into the application.
 * 
 */
public class OpenFeintLib
{
	/**
	 * The handler for OpenFeint operations.
	 */
	private static Handler mOpenFeintHandler;
	
	/**
	 * Flag to tell whether OpenFeint has been initialized.
	 */
	static boolean mOpenFeintInitialized = false;
	
	/**
	 * Flag to tell whether a login has already been requested.
	 */
	private static boolean mOpenFeintLoginRequested = false;
	
	/**
	 * The achievement cache used to synchronize achievements when switching between users or online and offline.
	 */
	static OpenFeintCache mCache;
		
	/**
	 * Creates the OpenFeint cache and registers the app event listener that saves user data on pause.
	 */
	public static void openFeintCreate()
	{
		// Must be created already since not-logged-in achievements should also be cached locally
		mCache = new OpenFeintCache(GameLib.mContext);
		
		// Register OpenFeint app event listener
		GameLib.mContext.addAppEventListener(new OnAppEventListener()
		{
			public void onResume() 
			{
			}
	
			// Saves only after initialization has finished on the main thread.
			public void onPause()
			{
				if(mOpenFeintInitialized)
					mCache.saveUserData();
			}
	
			public void onDestroy() 
			{
			}});
	}
	
	/**
	 * Initializes the OpenFeint library for a certain game.
	 * 
	 * @param displayName The displayed game name.
	 * @param shortDisplayName The shortcut name.
	 * @param productKey The OpenFeint product key for the game.
	 * @param secretKey The OpenFeint secret key for the game.
	 * @param applicationId The OpenFeint application id for the game.
	 * @param showNotificationForAchievement Flag to show notifications for achievements.
	 * @param showNotificationForHighscore Flag to show notifications for highscore.
	 * @param showNotificationForSubmission Flag to show notifications for submission.
	 * @param showNotificationForFriendOnline Flag to show notifications for friend online.
	 * @param showNotificationForFriendOffline Flag to show notifications for friend offline.
	 */
	public static void openFeintInit(String displayName, String shortDisplayName, String productKey, String secretKey, String applicationId, final boolean showNotificationForAchievement, final boolean showNotificationForHighscore, final boolean showNotificationForSubmission, final boolean showNotificationForFriendOnline, final boolean showNotificationForFriendOffline)
	{
		final OpenFeintSettings settings = new OpenFeintSettings(displayName, productKey, secretKey, applicationId);
		
		Notification.setDelegate(new Notification.Delegate()
		{
			@Override	
			public boolean canShowNotification(Notification notification)
			{
				// A notification passes a clause if its flag is true or it is not of that kind.
				// Downloading notifications are always suppressed, and submissions are recognized
				// only by this exact text. If every clause passes, the base delegate decides.
				return 
				(
					(showNotificationForAchievement || notification.getCategory() != Notification.Category.Achievement) &&
					(showNotificationForHighscore || notification.getCategory() != Notification.Category.HighScore) &&
					(showNotificationForSubmission || !notification.getText().equals("Submitted Achievements To Server")) &&
					(showNotificationForFriendOnline || notification.getType() != Notification.Type.UserPresenceOnLine) &&
					(showNotificationForFriendOffline || notification.getType() != Notification.Type.UserPresenceOffline) &&
					notification.getType() != Notification.Type.Downloading
				)
				?	super.canShowNotification(notification)
				:	false;
			}
		});
		
		// Handler on the main thread for OpenFeint operations
		mOpenFeintHandler = new Handler(GameLib.mContext.getMainLooper());
		
		// Initialize OpenFeint on the main thread without logging in (login happens in ensureLoggedIn)
		GameLib.logInfo("OpenFeint", "Init.");
		// Initialization runs later on the main looper, so mOpenFeintInitialized stays false until
		// then. openFeintCreate must already have created mCache, since the runnable uses it.
		mOpenFeintHandler.post(new Runnable()
		{        		
    		public void run()
    		{
    			GameLib.logInfo("OpenFeint", "Initializing.");
    			OpenFeint.initializeWithoutLoggingIn(GameLib.mContext, settings,
    			    new OpenFeintDelegate()
    			    {
    			    }
    			);
    			mOpenFeintInitialized = true;
    			mCache.init();
    		}
		});
	}
	
	public static void ensureLoggedIn()
	{
		// Login is requested at most once per process, and only once initialization has run, so a
		// call before then leaves it to a later one. The flag is never reset, not even after a
		// logout.
		if(!mOpenFeintLoginRequested && mOpenFeintInitialized)
		{
			mOpenFeintLoginRequested = true;
			GameLib.logInfo("OpenFeint", "Logging in.");
			OpenFeint.login();
		}
	}
	
	/**
	 * Shows the OpenFeint dashboard.
	 */
	public static void openFeintShowDashboard()
	{
		ensureLoggedIn();
		// Before initialization finishes, neither the login request is made nor the dashboard
		// opened.
		if(mOpenFeintInitialized)
			Dashboard.open();
	}
	
	/**
	 * Displays the achievement dashboard.
	 */
	public static void openFeintShowAchievements()
	{		
		ensureLoggedIn();
		if(mOpenFeintInitialized)
			Dashboard.openAchievements();
	}
	
	/**
	 * Displays the leaderboard dashboard.
	 */
	public static void openFeintShowLeaderboards()
	{
		ensureLoggedIn();
		if(mOpenFeintInitialized)
			Dashboard.openLeaderboards();
	}
	
	/**
	 * Displays the scores of the leaderboard
	 */
	public static void openFeintShowLeaderboard(String scoreId)
	{
		ensureLoggedIn();
		if(mOpenFeintInitialized)
			Dashboard.openLeaderboard(scoreId);
	}
	
	public static boolean openFeintIsLoggedIn()
	{
		return OpenFeint.isUserLoggedIn();
	}
	
	public static void openFeintSubmitDeferredAchievements()
	{
		GameLib.logInfo("OpenFeint", "Submitting deferred achievements");
		// Submit on the main thread
		mOpenFeintHandler.post(new Runnable()
		{        		
    		public void run()
    		{
    			mCache.submitDeferredAchievements();
    		}
   		});
	}
	
	public static int openFeintAchievementGetProgress(String achievementId)
	{
		GameLib.logInfo("OpenFeint", "Achievement Get Progress: " + achievementId);
		// Progress is stored as a float and truncated here; for example, 99.9 gives 99.
		return (int)mCache.getAchievementProgress(achievementId);
	}
	
	public static void openFeintAchievementDeferUpdateProgress(final String achievementId, final int progress, final boolean showNotification)
	{
		GameLib.logInfo("OpenFeint", "Achievement Set Progress " + progress + " for achievement " + achievementId);
		// The int progress is widened to float for the cache. The update stays deferred until
		// openFeintSubmitDeferredAchievements runs.
		mCache.deferUpdateAchievementProgress(achievementId, progress);
	}
	
	/**
	 * Submits an OpenFeint score.
	 * 
	 * @param scoreId The OpenFeint id of the score to submit.
	 * @param score The score amount.
	 */
	public static void openFeintSubmitScore(String scoreId, final int score)
	{
		GameLib.logInfo("OpenFeint", "Submit Score " + score + " on leaderboard '" + scoreId + "'");
		// Whether this sets the online or the local entry depends on the login state at call time.
		mCache.setUserHighscore(scoreId, score);
	}
	
	/**
	 * Setup an OpenFeint score.
	 * 
	 * @param scoreId The id for the new score.
	 */
	public static void openFeintSetupScore(String scoreId)
	{
		GameLib.logInfo("OpenFeint", "Creating score: " + scoreId);
		mCache.setupScore(scoreId);
	}
	
	/**
	 * Setup an OpenFeint achievement.
	 * 
	 * @param achievementId The id for the new achievement.
	 */
	public static void openFeintSetupAchievement(String achievementId)
	{
		GameLib.logInfo("OpenFeint", "Creating achievement: " + achievementId);
		mCache.setupAchievement(achievementId);
	}
	
	/**
	 * Gets an OpenFeint highscore.
	 * 
	 * @param scoreId The score to get the high-score.
	 */
	public static int openFeintGetHighScore(String scoreId)
	{
		GameLib.logInfo("OpenFeint", "Getting score: " + scoreId);
		return mCache.getUserHighscore(scoreId);
	}
	
	public static void openFeintSaveUserData()
	{
		mCache.saveUserData();
	}
}
