package com.garbevia.bestring.kds.telemetry;

import android.content.Context;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkCycle;
import com.garbevia.bestring.kds.net.VendorApiHolder;

import java.io.IOException;
import java.util.List;

/**
 * Process-wide entry point for logging and shipping telemetry events.
 */
public final class Telemetry {

    // Boot fallback is the in-memory buffer so events fired before start()
    // never hit a null logger or a missing Context.
    private static volatile TelemetryStore store;
    private static volatile EventLogger logger =
            new EventLogger(new InMemoryTelemetryStore(500), new TelemetryGate(BuildConfig.TELEMETRY_VERBOSE));

    private Telemetry() {
    }

    /**
     * Synchronized with the store check, so start() is idempotent and a second call keeps the
     * first SQLite store. Events already in the boot buffer stay there and are not carried over.
     */
    public static synchronized void start(Context context) {
        if (store != null) {
            return;
        }
        store = new SqliteTelemetryStore(context);
        logger = new EventLogger(store, new TelemetryGate(BuildConfig.TELEMETRY_VERBOSE));
    }

    public static EventLogger logger() {
        return logger;
    }

    /**
     * Null until start() has run.
     */
    public static TelemetryStore store() {
        return store;
    }

    /**
     * Ships pending events now rather than waiting for the periodic drain.
     * No-op before start().
     */
    public static void drainNow(final Context context) {
        // The volatile field is read once, so the whole drain uses a single store.
        TelemetryStore current = store;
        if (current == null) {
            return;
        }
        try {
            new TelemetryDrain(current, new TelemetryDrain.Shipper() {
                @Override
                public void ship(List<TelemetryEvent> batch) throws IOException {
                    VendorApiHolder.get(context).postTelemetry(batch);
                }
            }).drain();
        } catch (Exception e) {
            // Nothing is lost: the drain only deletes events after they were shipped.
            KdsLog.warn("telemetry", "opportunistic drain failed; the poll will retry", e);
        }
    }

    /** The connectivity loop's sink into this pipeline. */
    public static NetworkCycle.EventSink sink(final long nowMs) {
        // Every event from this sink carries the nowMs captured here, so build one sink per cycle.
        // The logger is read at call time, not at creation.
        return new NetworkCycle.EventSink() {
            @Override
            public void layerState(IndicatorStatusTable.Indicator layer,
                                   IndicatorStatusTable.State state, String reason) {
                logger.logLayerState(layer, state, reason, nowMs);
            }

            @Override
            public void probe(boolean tcp, String target, boolean success, long latencyMs) {
                logger.logProbe(tcp, target, success, latencyMs, nowMs);
            }
        };
    }
}
