package com.openfeint.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.openfeint.api.resource.CurrentUser;

/**
 * STAND-IN for the OpenFeint SDK (no registry serves it). login() signs one stand-in user in at
 * once; the network state is the device's, as ConnectivityManager reports it.
 */
public class OpenFeint
{
    /** The one account the stand-in service signs in. */
    private static final String STAND_IN_USER_ID = "1001";

    private static volatile Context sContext;
    private static volatile OpenFeintDelegate sDelegate;
    private static volatile CurrentUser sCurrentUser;

    public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
    {
        sContext = context;
        sDelegate = delegate;
        Log.i("OpenFeint", "Initialized for " + settings.name);
    }

    public static void setDelegate(OpenFeintDelegate delegate)
    {
        sDelegate = delegate;
    }

    /** Signs the stand-in user in with a new CurrentUser, which stays current until the next login. */
    public static void login()
    {
        CurrentUser user = new CurrentUser(STAND_IN_USER_ID);
        sCurrentUser = user;
        OpenFeintDelegate delegate = sDelegate;
        if (delegate != null)
            delegate.userLoggedIn(user);
    }

    public static CurrentUser getCurrentUser()
    {
        return sCurrentUser;
    }

    public static boolean isUserLoggedIn()
    {
        return sCurrentUser != null;
    }

    /** False before initialization, otherwise whether the device's active network is connected. */
    public static boolean isNetworkConnected()
    {
        Context context = sContext;
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
