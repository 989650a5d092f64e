package com.garbevia.bestring.kds.net;

/**
 * Facts that reach the daemon cycle from other threads: when the backend last answered, and how long
 * the last queue fetch took or whether it failed.
 */
public final class ApiReachability {
    private ApiReachability() {
    }

    /**
     * Zero means the backend has not answered since start or reset. NetworkCycle treats a value of
     * zero or less as no evidence.
     */
    private static volatile long lastSuccessMs = 0L;
    // -1 means no successful queue fetch has been timed yet
    private static volatile long lastQueueFetchMs = -1L;
    /**
     * The cycle thread reads these fields without a lock. Each field is volatile on its own, so a
     * reader can see a new duration before the failed flag is cleared.
     */
    private static volatile boolean lastQueueFetchFailed = false;

    /** Records the duration of a successful queue fetch and clears the failed flag. */
    public static void markQueueFetch(long durationMs) {
        lastQueueFetchMs = durationMs;
        lastQueueFetchFailed = false;
    }

    /** Marks the last queue fetch as failed until the next successful one. */
    public static void markQueueFetchFailed() {
        // The last timed duration is kept, so the next successful fetch replaces it.
        lastQueueFetchFailed = true;
    }

    public static boolean lastQueueFetchFailed() {
        return lastQueueFetchFailed;
    }

    public static long lastQueueFetchMs() {
        return lastQueueFetchMs;
    }

    public static void markSuccess(long atMs) {
        lastSuccessMs = atMs;
    }

    public static long lastSuccessMs() {
        return lastSuccessMs;
    }

    // The facts are process-wide; this puts them all back to their start values.
    public static void reset() {
        lastSuccessMs = 0L;
        lastQueueFetchMs = -1L;
        lastQueueFetchFailed = false;
    }
}
