package com.garbevia.bestring.kds.telemetry;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Writes events into a store, through the gate. Called from taps, the send thread, the network
 * cycle thread and the help sheet.
 */
public final class EventLogger {

    /** A heartbeat is written at most this often. */
    public static final long HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L;

    private final TelemetryStore store;
    private final TelemetryGate gate;
    /** The last state seen per layer, so an unchanged layer counts as no news. */
    private final Map<IndicatorStatusTable.Indicator, IndicatorStatusTable.State> lastLayerState =
            new EnumMap<IndicatorStatusTable.Indicator, IndicatorStatusTable.State>(IndicatorStatusTable.Indicator.class);
    /** -1 until the first heartbeat, so the first call after start writes one. */
    private long lastHeartbeatMs = -1L;

    public EventLogger(TelemetryStore store, TelemetryGate gate) {
        this.store = store;
        this.gate = gate;
    }

    /**
     * @param detailJson a JSON object as text, or null
     */
    public void log(EventAction action, long occurredAtMs, String detailJson) {
        if (gate.keeps(action, true)) {
            store.add(action, occurredAtMs, detailJson);
        }
    }

    /** One layer's verdict from a network cycle; news when its state differs from the last one seen. */
    public void logLayerState(IndicatorStatusTable.Indicator layer, IndicatorStatusTable.State state,
                              String reason, long nowMs) {
        boolean changed;
        synchronized (lastLayerState) {
            changed = lastLayerState.put(layer, state) != state;
        }
        if (!gate.keeps(EventAction.LAYER_STATE, changed)) {
            return;
        }
        JSONObject detail = new JSONObject();
        try {
            detail.put("layer", layer.name());
            detail.put("state", state.name());
            detail.put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.add(EventAction.LAYER_STATE, nowMs, detail.toString());
    }

    /** One DNS (tcp false) or TCP probe; news when it failed. */
    public void logProbe(boolean tcp, String target, boolean success, long latencyMs, long nowMs) {
        if (!gate.keeps(EventAction.PROBE, !success)) {
            return;
        }
        JSONObject detail = new JSONObject();
        try {
            detail.put("kind", tcp ? "tcp" : "dns");
            detail.put("target", target);
            detail.put("success", success);
            detail.put("latencyMs", latencyMs);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.add(EventAction.PROBE, nowMs, detail.toString());
    }

    /**
     * Writes a summary of every layer as the table shows it at nowMs (aged readings read as
     * unknown), when none has been written in the last {@link #HEARTBEAT_INTERVAL_MS}.
     */
    public void logHeartbeatIfDue(IndicatorStatusTable table, long nowMs) {
        synchronized (this) {
            if (lastHeartbeatMs >= 0 && nowMs - lastHeartbeatMs < HEARTBEAT_INTERVAL_MS) {
                return;
            }
            lastHeartbeatMs = nowMs;
        }
        JSONObject detail = new JSONObject();
        try {
            detail.put("worst", table.worst(nowMs).name());
            for (IndicatorStatusTable.Indicator layer : IndicatorStatusTable.Indicator.values()) {
                JSONObject one = new JSONObject();
                one.put("state", table.getDisplayState(layer, nowMs).name());
                one.put("reason", table.getReason(layer, nowMs));
                detail.put(layer.name(), one);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        log(EventAction.HEARTBEAT, nowMs, detail.toString());
    }
}
