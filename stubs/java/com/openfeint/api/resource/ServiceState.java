package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the OpenFeint service: each user's achievement progress and best score per
 * leaderboard, in memory for the life of the process. Not part of the SDK's surface.
 */
final class ServiceState
{
    private static final Map<String, Float> sProgress = new HashMap<String, Float>();
    private static final Map<String, Long> sBestScores = new HashMap<String, Long>();

    private ServiceState()
    {
    }

    static synchronized float progress(String userId, String achievementId)
    {
        Float progress = sProgress.get(userId + "/" + achievementId);
        return progress == null ? 0f : progress;
    }

    /** Keeps the higher progress; true when this update is the one that reaches 100. */
    static synchronized boolean updateProgress(String userId, String achievementId, float progress)
    {
        float old = progress(userId, achievementId);
        if (progress > old)
            sProgress.put(userId + "/" + achievementId, progress);
        return old < 100f && progress >= 100f;
    }

    /** The user's best score on the leaderboard, or null when none was submitted. */
    static synchronized Long bestScore(String userId, String leaderboardId)
    {
        return sBestScores.get(userId + "/" + leaderboardId);
    }

    /** Keeps the higher score; true when this one is a new best. */
    static synchronized boolean submitScore(String userId, String leaderboardId, long score)
    {
        Long best = bestScore(userId, leaderboardId);
        if (best != null && best >= score)
            return false;
        sBestScores.put(userId + "/" + leaderboardId, score);
        return true;
    }
}
