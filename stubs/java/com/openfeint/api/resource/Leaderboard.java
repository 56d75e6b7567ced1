package com.openfeint.api.resource;

/**
 * STAND-IN for the OpenFeint SDK (no registry serves it): one leaderboard of the in-memory
 * stand-in service, answered at once.
 */
public class Leaderboard
{
    public abstract static class GetUserScoreCB
    {
        /** score is null when the user has no score on this leaderboard. */
        public abstract void onSuccess(Score score);

        public void onFailure(String exceptionMessage)
        {
        }
    }

    final String mId;

    public Leaderboard(String id)
    {
        mId = id;
    }

    public void getUserScore(User user, GetUserScoreCB cb)
    {
        if (user == null)
        {
            cb.onFailure("No user given");
            return;
        }
        Long best = ServiceState.bestScore(user.userID(), mId);
        cb.onSuccess(best == null ? null : new Score(best));
    }
}
