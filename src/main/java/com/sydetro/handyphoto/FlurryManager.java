package com.sydetro.handyphoto;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics events. Nothing is sent unless the user allowed it: UseFlurry follows the
 * SendStatistics preference (see Settings).
 */
public class FlurryManager {
    public static boolean UseFlurry = false;

    public static void onStartSession(Context context) {
        if (UseFlurry)
            FlurryAgent.onStartSession(context);
    }

    public static void onEndSession(Context context) {
        if (UseFlurry)
            FlurryAgent.onEndSession(context);
    }

    public static void logEvent(String eventId) {
        if (UseFlurry)
            FlurryAgent.logEvent(eventId);
    }

    /**
     * A Map value is sent as the event parameters, each key and value as text; anything else
     * (null included) sends the event alone.
     */
    public static void logEvent(String eventId, Object value) {
        if (!UseFlurry)
            return;
        if (!(value instanceof Map)) {
            FlurryAgent.logEvent(eventId);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        FlurryAgent.logEvent(eventId, params);
    }
}
