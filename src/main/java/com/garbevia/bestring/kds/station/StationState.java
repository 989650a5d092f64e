package com.garbevia.bestring.kds.station;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The station's open/closed state as the server reports it.
 *
 * <p>The server sends {@code closed} and, for a closed station, {@code closedBy}: "station" when a
 * manager closed it from a tablet, "ops" when operations closed it centrally (it can then only be
 * reopened centrally).
 */
public final class StationState {

    public enum Status {
        /** Taking orders. */
        OPEN,
        /** Closed from a tablet with the manager code; reopenable here. */
        CLOSED_AT_STATION,
        /** Closed centrally; not reopenable here. */
        CLOSED_AT_SERVER
    }

    /** What a station is taken to be before it has been read. */
    static final StationState UNREAD_OPEN = new StationState(Status.OPEN);

    private final Status status;

    private StationState(Status status) {
        this.status = status;
    }

    /**
     * Reads the server's station object. A missing {@code closed} throws; any closed station not
     * marked "ops" counts as closed at the station.
     */
    public static StationState from(JSONObject json) throws JSONException {
        if (!json.getBoolean("closed")) {
            return new StationState(Status.OPEN);
        }
        String by = json.isNull("closedBy") ? "" : json.optString("closedBy", "");
        return new StationState("ops".equals(by) ? Status.CLOSED_AT_SERVER : Status.CLOSED_AT_STATION);
    }

    public Status getStatus() {
        return status;
    }

    public boolean isOpen() {
        return status == Status.OPEN;
    }
}
