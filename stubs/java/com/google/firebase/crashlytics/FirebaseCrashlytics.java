package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase Crashlytics SDK, which no registry here serves: one process-wide
 * instance that keeps the user id and the custom keys it is given, so they can be read back.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        keys.put(key, String.valueOf(value));
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getCustomKeys() {
        return keys;
    }
}
