/*
 * Builds one log line from the event name followed by " key=value" pairs and, if a duration was
 * set, a " duration=Nms" suffix, then writes it at info level under TAG, where the tests count the
 * lines.
 */
package com.mellador.unionsdk.utils.analytics;

import android.util.Log;

/**
 * One analytics event: name, params and duration, reported to the Android log.
 */
public class AnalyticsEvent {
    public static final String TAG = "AnalyticsEvent";
    private final StringBuilder text;
    /**
     * -1 means no duration, so build appends nothing; any value from 0 up is appended each time
     * build is called.
     */
    private long duration = -1;

    public AnalyticsEvent(String name) {
        text = new StringBuilder(name);
    }

    public AnalyticsEvent param(String key, Object value) {
        text.append(' ').append(key).append('=').append(value);
        return this;
    }

    public AnalyticsEvent duration(long ms) {
        duration = ms;
        return this;
    }

    public AnalyticsEvent build() {
        if (duration >= 0) {
            text.append(" duration=").append(duration).append("ms");
        }
        return this;
    }

    public void report() {
        Log.i(TAG, text.toString());
    }
}
