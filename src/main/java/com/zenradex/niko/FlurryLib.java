/*
 * Forwards session starts, plain and timed events, and parameterised events to FlurryAgent, using
 * GameLib's shared context for the session.
 */
package com.zenradex.niko;

import com.flurry.android.FlurryAgent;
import com.privevia.game.GameLib;

import java.util.HashMap;
import java.util.Map;

public class FlurryLib {

    public static final String TAG = "FlurryLib";

    public static void startSession(String authCode) {
        FlurryAgent.onStartSession(GameLib.mContext, authCode);
    }

    public static void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    public static void startTimedEvent(String eventName) {
        FlurryAgent.logEvent(eventName, true);
    }

    public static void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }

    /**
     * logParams holds value-then-key pairs, so its length must be even; e.g. {"3","level"} logs
     * level=3, and a repeated key keeps its last value.
     */
    public static void logEvent(String eventName, String[] logParams) {
		Map<String, String> metrics = new HashMap<String, String>(logParams.length);

		for(int i=0; i<logParams.length; i+=2) {
			metrics.put(logParams[i+1], logParams[i]);
		}
		FlurryAgent.logEvent(eventName, metrics);
    }
}
