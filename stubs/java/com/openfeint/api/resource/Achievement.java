package com.openfeint.api.resource;

import com.openfeint.api.Notification;
import com.openfeint.api.OpenFeint;

/**
 * STAND-IN for the OpenFeint SDK (no registry serves it): the signed-in user's progress on one
 * achievement, answered at once from the in-memory stand-in service.
 */
public class Achievement
{
    public abstract static class LoadCB
    {
        public abstract void onSuccess();

        public void onFailure(String exceptionMessage)
        {
        }
    }

    public abstract static class UpdateProgressionCB
    {
        public abstract void onSuccess(boolean newUnlock);

        public void onFailure(String exceptionMessage)
        {
        }
    }

    private final String mId;
    public float percentComplete;

    public Achievement(String id)
    {
        mId = id;
    }

    public void load(LoadCB cb)
    {
        CurrentUser user = OpenFeint.getCurrentUser();
        if (user == null)
        {
            cb.onFailure("No user logged in");
            return;
        }
        percentComplete = ServiceState.progress(user.userID(), mId);
        cb.onSuccess();
    }

    public void updateProgression(float progress, UpdateProgressionCB cb)
    {
        CurrentUser user = OpenFeint.getCurrentUser();
        if (user == null)
        {
            cb.onFailure("No user logged in");
            return;
        }
        boolean newUnlock = ServiceState.updateProgress(user.userID(), mId, progress);
        percentComplete = ServiceState.progress(user.userID(), mId);
        if (newUnlock)
            Notification.post(Notification.Category.Achievement, Notification.Type.Success, "Achievement unlocked: " + mId);
        cb.onSuccess(newUnlock);
    }
}
