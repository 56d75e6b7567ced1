package com.openfeint.api.resource;

import com.openfeint.api.Notification;
import com.openfeint.api.OpenFeint;

/**
 * STAND-IN for the OpenFeint SDK (no registry serves it): a score submitted for the signed-in
 * user to the in-memory stand-in service, answered at once.
 */
public class Score
{
    public abstract static class SubmitToCB
    {
        public abstract void onSuccess(boolean newHighScore);

        public void onFailure(String exceptionMessage)
        {
        }
    }

    public long score;

    public Score(long score)
    {
        this.score = score;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
    {
        CurrentUser user = OpenFeint.getCurrentUser();
        if (user == null)
        {
            cb.onFailure("No user logged in");
            return;
        }
        boolean newHighScore = ServiceState.submitScore(user.userID(), leaderboard.mId, score);
        Notification.post(Notification.Category.HighScore, Notification.Type.Success, "Score " + score + " submitted to " + leaderboard.mId);
        cb.onSuccess(newHighScore);
    }
}
