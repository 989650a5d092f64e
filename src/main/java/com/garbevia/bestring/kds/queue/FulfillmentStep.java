package com.garbevia.bestring.kds.queue;

/**
 * One row of an order's fulfillment history: the status it moved to, when, by whom and where.
 *
 * <p>Plain data, no Android imports, so it is testable off-device.</p>
 */
public class FulfillmentStep {

    /** The status this step landed on. */
    private final int toStatus;
    /** When it happened, epoch ms. */
    private final long occurredAtMs;
    /** Who did it. */
    private final String clerk;
    /** The device that moved it; used to name the station when the station name is empty. */
    private final String deviceId;
    /** The station the step was recorded at. */
    private final String stationName;

    /**
     * Nothing is checked here: any of the three strings may be null, and describeStation copes
     * with that.
     */
    public FulfillmentStep(int toStatus, long occurredAtMs, String clerk, String deviceId, String stationName) {
        this.toStatus = toStatus;
        this.occurredAtMs = occurredAtMs;
        this.clerk = clerk;
        this.deviceId = deviceId;
        this.stationName = stationName;
    }

    public int getToStatus() { return toStatus; }

    public long getOccurredAtMs() { return occurredAtMs; }

    public String getClerk() { return clerk; }

    public String getDeviceId() { return deviceId; }

    public String getStationName() { return stationName; }

    /**
     * The station the step landed on: the station name when present, else the device id, else null.
     */
    public String describeStation() {
        // An empty name counts as absent, so the device id still names the station. With both
        // empty or null the caller gets null, never "".
        if (stationName != null && !stationName.isEmpty()) return stationName;
        if (deviceId != null && !deviceId.isEmpty()) return deviceId;
        return null;
    }
}
