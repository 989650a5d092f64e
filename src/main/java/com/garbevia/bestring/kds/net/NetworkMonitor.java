package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.content.Intent;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the single {@link IndicatorStatusTable} for network state. Runs {@link NetworkCycle} on a
 * daemon thread whenever asked, one cycle at a time, and broadcasts after each cycle.
 */
public final class NetworkMonitor {
    private NetworkMonitor() {
    }

    /** sent after each cycle and on a platform Wi-Fi loss */
    public static final String BROADCAST_NETWORK_CHANGED = "com.garbevia.bestring.kds.NETWORK_CHANGED";

    /**
     * The one table is written by the cycle thread and by the thread that calls
     * onPlatformWifiLost.
     */
    private static final IndicatorStatusTable TABLE = new IndicatorStatusTable();
    private static final AtomicBoolean running = new AtomicBoolean(false);

    public static IndicatorStatusTable table() {
        return TABLE;
    }

    /** a cycle already in flight makes the request a no-op */
    public static void runCycleAsync(Context context) {
        final Context app = context.getApplicationContext();
        // At most one cycle runs at a time. Requests arriving during a cycle are dropped, not
        // queued, so a later change waits for the next request.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                // One timestamp serves the cycle, the telemetry sink and the heartbeat, so all
                // three agree.
                long now = System.currentTimeMillis();
                NetworkCycle.run(
                        TABLE,
                        new AndroidNetworkFacts(app),
                        NetworkCycle.REAL,
                        MonitoredHosts.parse(app.getString(R.string.online_ordering_api_url)),
                        now,
                        Telemetry.sink(now),
                        ApiReachability.lastSuccessMs());
                Telemetry.logger().logHeartbeatIfDue(TABLE, now);
                // setPackage keeps the broadcast inside this app.
                app.sendBroadcast(new Intent(BROADCAST_NETWORK_CHANGED).setPackage(app.getPackageName()));
            } finally {
                // The flag is cleared even if the cycle throws. Otherwise no cycle could ever
                // start again.
                running.set(false);
            }
        }, "KdsNetworkCycle");
        // The daemon flag means this thread does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Records the Wi-Fi loss at once when the platform reports it and tells listeners; the next
     * daemon cycle re-evaluates every layer.
     */
    public static void onPlatformWifiLost(Context context) {
        // The loss is recorded at once without checking for a running cycle, so a cycle in flight
        // can later overwrite WIFI with its own reading.
        TABLE.record(IndicatorStatusTable.Indicator.WIFI, IndicatorStatusTable.State.RED,
                "Wi-Fi lost (system event)", System.currentTimeMillis(), true);
        context.getApplicationContext().sendBroadcast(
                new Intent(BROADCAST_NETWORK_CHANGED)
                        .setPackage(context.getApplicationContext().getPackageName()));
    }

    /** Starts a fresh cycle as soon as the platform reports Wi-Fi available. */
    public static void onPlatformWifiAvailable(Context context) {
        // If a cycle is already running, this request is dropped.
        runCycleAsync(context);
    }

}
