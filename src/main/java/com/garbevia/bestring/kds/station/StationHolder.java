package com.garbevia.bestring.kds.station;

/**
 * The last station state read from or set on the server, for the whole process.
 *
 * <p>The poll refreshes it and the station sheet sets it after a change. Before any read,
 * {@link #get()} answers an open station, so the board does not show a closed station it has no
 * word of; {@link #hasBeenRead()} tells the two apart.
 */
public final class StationHolder {

    private static volatile StationState state;

    private StationHolder() {
    }

    /** The last known state, or an open station before any read. */
    public static StationState get() {
        StationState s = state;
        return s == null ? StationState.UNREAD_OPEN : s;
    }

    public static void set(StationState newState) {
        state = newState;
    }

    /** Forgets the state, as at sign-out; {@link #get()} answers open again. */
    public static void clear() {
        state = null;
    }

    /** Whether a state has been read (or set) since start or the last {@link #clear()}. */
    public static boolean hasBeenRead() {
        return state != null;
    }
}
