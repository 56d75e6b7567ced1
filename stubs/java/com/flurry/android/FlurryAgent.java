/*
 * Calls only log their arguments, parameters sorted by key, where the real agent records analytics
 * for its service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the Flurry analytics agent, whose SDK no registry serves. Only the members
 * FlurryLib calls; each logs what it receives under the tag "FlurryAgent" and sends nothing.
 */
public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey)
    {
        Log.i(TAG, "session started: " + apiKey);
    }

    public static void logEvent(String eventName)
    {
        Log.i(TAG, "event: " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters)
    {
        Log.i(TAG, "event: " + eventName + " " + new TreeMap<String, String>(parameters));
    }

    public static void logEvent(String eventName, boolean timed)
    {
        Log.i(TAG, (timed ? "timed event started: " : "event: ") + eventName);
    }

    public static void endTimedEvent(String eventName)
    {
        Log.i(TAG, "timed event ended: " + eventName);
    }
}
