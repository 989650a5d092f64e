/*
 * Logs to logcat under one tag and keeps the most recent warnings in memory for on-screen display.
 * info and http lines are written only in debug builds. Both warn overloads always log and then
 * retain the line with an elapsedRealtime stamp. The deques RECENT and RECENT_AT stay in lockstep
 * under RECENT's monitor, and recent() walks them together to prefix each line with its age.
 */
package com.garbevia.bestring.kds.telemetry;

import android.os.SystemClock;
import android.util.Log;

import com.garbevia.bestring.kds.BuildConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public final class KdsLog {

    public static final String TAG = "KDS";

    // Recent warnings kept for display. Only warn lines land here; info stays
    // logcat-only. Bounded and in-memory.
    private static final int RECENT_LIMIT = 8;
    /**
     * Parallel deque holding one single-element array per retained line; it must be added to and
     * trimmed together with RECENT so the two iterators in recent() stay aligned.
     */
    private static final Deque<long[]> RECENT_AT = new ArrayDeque<long[]>(RECENT_LIMIT);
    private static final Deque<String> RECENT = new ArrayDeque<String>(RECENT_LIMIT);

    private KdsLog() {
    }

    /** Oldest first, e.g. "12m ago POLL: 401 (VendorApiException)". */
    public static List<String> recent() {
        // Uses the same elapsedRealtime clock that retain stamps with, so ages are not thrown off
        // by wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        List<String> out = new ArrayList<String>();
        synchronized (RECENT) {
            Iterator<long[]> t = RECENT_AT.iterator();
            for (String line : RECENT) {
                out.add(ago(now - t.next()[0]) + " " + line);
            }
        }
        return out;
    }

    /**
     * Truncates to the largest whole unit: 59,999 ms gives "59s ago", 125,000 ms gives "2m ago",
     * and 7,300,000 ms gives "2h ago".
     */
    private static String ago(long ms) {
        long s = ms / 1000L;
        if (s < 60) {
            return s + "s ago";
        }
        if (s < 3600) {
            return (s / 60) + "m ago";
        }
        return (s / 3600) + "h ago";
    }

    private static void retain(String where, String line) {
        synchronized (RECENT) {
            // At the limit, the oldest line and its stamp are dropped together before the new pair
            // is appended, so at most eight entries remain.
            if (RECENT.size() >= RECENT_LIMIT) {
                RECENT.removeFirst();
                RECENT_AT.removeFirst();
            }
            RECENT.addLast(where + ": " + line);
            RECENT_AT.addLast(new long[]{SystemClock.elapsedRealtime()});
        }
    }

    public static void info(String where, String message) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, where + ": " + message);
        }
    }

    public static void warn(String where, String message, Throwable t) {
        Log.w(TAG, where + ": " + message, t);
        // The retained text keeps only the throwable's simple class name, and t must be non-null
        // here because getClass is called on it.
        retain(where, message + " (" + t.getClass().getSimpleName() + ")");
    }

    public static void warn(String where, String message) {
        Log.w(TAG, where + ": " + message);
        retain(where, message);
    }

    public static void http(String where, String method, String path, int code) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, where + ": " + method + " " + path + " -> " + code);
        }
    }
}
