/*
 * post asks the current delegate and logs the text as shown or suppressed; with a null delegate
 * everything is shown.
 */
package com.openfeint.api;

import android.util.Log;

/**
 * STAND-IN for the OpenFeint SDK (no registry serves it). A notification is shown (logged under
 * the tag "OpenFeint") only if the delegate allows it.
 */
public class Notification
{
    public enum Category { Achievement, HighScore }

    public enum Type { Success, UserPresenceOnLine, UserPresenceOffline, Downloading }

    public static class Delegate
    {
        public boolean canShowNotification(Notification notification)
        {
            return true;
        }
    }

    private static volatile Delegate sDelegate = new Delegate();

    private final Category mCategory;
    private final Type mType;
    private final String mText;

    private Notification(Category category, Type type, String text)
    {
        mCategory = category;
        mType = type;
        mText = text;
    }

    public static void setDelegate(Delegate delegate)
    {
        sDelegate = delegate;
    }

    /** Stand-in only: how the stand-in service raises a notification (not called by the game). */
    public static void post(Category category, Type type, String text)
    {
        Notification notification = new Notification(category, type, text);
        Delegate delegate = sDelegate;
        if (delegate == null || delegate.canShowNotification(notification))
            Log.i("OpenFeint", "Notification shown: " + text);
        else
            Log.i("OpenFeint", "Notification suppressed: " + text);
    }

    public Category getCategory()
    {
        return mCategory;
    }

    public Type getType()
    {
        return mType;
    }

    public String getText()
    {
        return mText;
    }
}
