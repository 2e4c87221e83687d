// Stand-in for Firebase Analytics (not the real library), written for this app's calls: keeps
// logged events and user properties in memory, and drops events while collection is disabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    /**
     * One logged event: its name and a copy of its parameters.
     */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final Context appContext;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One instance per application; a new application (e.g. the next test) gets a fresh one.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /**
     * A null value removes the property.
     */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        // Kept in memory only; Firebase keeps this setting across app restarts.
        collectionEnabled = enabled;
    }

    /**
     * The events logged so far, oldest first (for tests).
     */
    public synchronized List<Event> getLoggedEvents() {
        // Not in Firebase, which gives no way to read logged events back.
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /**
     * The current value of a user property, or null (for tests).
     */
    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
