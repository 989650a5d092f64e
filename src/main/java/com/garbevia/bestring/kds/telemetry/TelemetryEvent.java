package com.garbevia.bestring.kds.telemetry;

/**
 * One stored event. Ids are given by the store and rise in insertion order, so the drain can
 * delete everything up to the last id it shipped.
 */
public final class TelemetryEvent {

    private final long id;
    private final EventAction action;
    private final long occurredAtMs;
    private final String detailJson;

    /**
     * @param detailJson a JSON object as text, or null when the event has no detail
     */
    public TelemetryEvent(long id, EventAction action, long occurredAtMs, String detailJson) {
        this.id = id;
        this.action = action;
        this.occurredAtMs = occurredAtMs;
        this.detailJson = detailJson;
    }

    public long getId() {
        return id;
    }

    public EventAction getAction() {
        return action;
    }

    public long getOccurredAtMs() {
        return occurredAtMs;
    }

    public String getDetailJson() {
        return detailJson;
    }
}
