package com.garbevia.bestring.kds.net;

import java.util.EnumMap;
import java.util.Map;

/**
 * The latest verdict for each network layer, with its reason and when it was recorded. A reading
 * that has not been renewed within {@link #STALE_AFTER_MS} reads as unknown, unless it was recorded
 * as holding until replaced.
 *
 * <p>Written by the cycle thread and the platform's Wi-Fi callbacks, read by the screens, so every
 * method takes the table's lock.
 */
public final class IndicatorStatusTable {

    /** The layers, bottom up: a layer can only work when the ones before it do. */
    public enum Indicator {
        WIFI, LOCAL_NETWORK, INTERNET, CLOUD
    }

    /** A layer's verdict. */
    public enum State {
        GREEN, YELLOW, RED, UNKNOWN
    }

    /** Three missed 30-second cycles: after this a reading no longer vouches for its layer. */
    public static final long STALE_AFTER_MS = 90_000L;

    private static final class Reading {
        final State state;
        final String reason;
        final long atMs;
        final boolean holds;

        Reading(State state, String reason, long atMs, boolean holds) {
            this.state = state;
            this.reason = reason;
            this.atMs = atMs;
            this.holds = holds;
        }
    }

    private final Map<Indicator, Reading> readings = new EnumMap<>(Indicator.class);

    /**
     * Stores a layer's verdict, replacing the one before.
     *
     * @param holdsUntilReplaced true for a verdict that was decided rather than measured (a layer not
     *        checked, no backend configured, the platform's own Wi-Fi loss): it does not age
     */
    public synchronized void record(Indicator indicator, State state, String reason, long nowMs,
                                    boolean holdsUntilReplaced) {
        readings.put(indicator, new Reading(state, reason, nowMs, holdsUntilReplaced));
    }

    /** The verdict as shown: UNKNOWN when nothing was recorded or the reading has aged. */
    public synchronized State getDisplayState(Indicator indicator, long nowMs) {
        Reading r = readings.get(indicator);
        if (r == null || aged(r, nowMs)) {
            return State.UNKNOWN;
        }
        return r.state;
    }

    /** Why the layer reads as it does; an aged reading says how old it is instead. */
    public synchronized String getReason(Indicator indicator, long nowMs) {
        Reading r = readings.get(indicator);
        if (r == null) {
            return "No reading yet";
        }
        if (aged(r, nowMs)) {
            return "Last reading " + ((nowMs - r.atMs) / 1000L) + "s old";
        }
        return r.reason;
    }

    /** The worst displayed verdict over all layers: RED, then UNKNOWN, then YELLOW, then GREEN. */
    public synchronized State worst(long nowMs) {
        State worst = State.GREEN;
        for (Indicator indicator : Indicator.values()) {
            State s = getDisplayState(indicator, nowMs);
            if (rank(s) > rank(worst)) {
                worst = s;
            }
        }
        return worst;
    }

    /** The lowest layer that reads RED now, or null when none does. */
    public synchronized Indicator firstFailing(long nowMs) {
        for (Indicator indicator : Indicator.values()) {
            if (getDisplayState(indicator, nowMs) == State.RED) {
                return indicator;
            }
        }
        return null;
    }

    private static boolean aged(Reading r, long nowMs) {
        return !r.holds && nowMs - r.atMs > STALE_AFTER_MS;
    }

    /** An unknown layer is worse than a slow one: the screen cannot vouch for what it shows. */
    private static int rank(State s) {
        switch (s) {
            case RED: return 3;
            case UNKNOWN: return 2;
            case YELLOW: return 1;
            default: return 0;
        }
    }
}
