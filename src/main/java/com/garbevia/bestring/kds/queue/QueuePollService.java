package com.garbevia.bestring.kds.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.telemetry.TelemetryDrain;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;
import com.garbevia.bestring.kds.telemetry.TelemetryStore;
import com.garbevia.bestring.kds.ui.QueueActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Android-facing shell around {@link PollCycle}: alarm bookkeeping and broadcasts.
 */
public class QueuePollService extends Service {

    /** Slack around each alarm. */
    private static final long POLL_WINDOW_MS = 5000L;

    /** Guards against overlapping polls: the first caller takes the slot and the rest are turned away. */
    private static final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    /**
     * Only read to report how long the running poll has taken when a later one is turned away.
     */
    private static volatile long pollStartedAtMs = 0L;

    /**
     * These are static, so they outlive a recreated service. At 0 the first interval handed to
     * isDue is the whole wall-clock time since the epoch.
     */
    private static volatile long lastTelemetryDrainMs = 0L;
    private static volatile int telemetryFailures = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A recreated service must not inherit a pending alarm.
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am != null) am.cancel(getPendingIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start runs a network cycle, polls, and re-arms the next alarm.
        NetworkMonitor.runCycleAsync(this);
        // pollAsync returns at once, so the next alarm is armed even when this poll is skipped,
        // signed out or still running.
        pollAsync();
        scheduleNext();
        // START_STICKY asks the system to restart the service after it is killed, so polling
        // resumes.
        return START_STICKY;
    }

    private void pollAsync() {
        // Nothing to do before the tablet is enrolled.
        if (!VendorApiHolder.credentials(this).isEnrolled()) {
            KdsLog.warn("poll", "not enrolled, so not polling");
            return;
        }

        // While signed out, only the outbox is drained; the queue is not polled.
        if (!SessionHolder.isSignedIn()) {
            drainOutboxWhileSignedOut();
            return;
        }

        // compareAndSet lets exactly one caller through. The worker thread's finally block gives
        // the slot back.
        if (!pollInFlight.compareAndSet(false, true)) {
            KdsLog.warn("poll",
                    "skipped: a poll from " + (System.currentTimeMillis() - pollStartedAtMs) + "ms ago is still running");
            return;
        }
        // Stamped only after taking the slot, so the skip message measures the poll that holds it.
        pollStartedAtMs = System.currentTimeMillis();

        // The same store the activity renders from.
        final QueueStore store = QueueActivity.QueueHolder.store();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    QueuePoller poller = new QueuePoller(
                            VendorApiHolder.get(QueuePollService.this).asFetcher(),
                            store,
                            new QueuePoller.Listener() {
                                @Override
                                public void onQueueChanged() {
                                    // setPackage keeps the broadcast inside this app.
                                    sendBroadcast(new Intent(BROADCAST_QUEUE_CHANGED)
                                            .setPackage(getPackageName()));
                                }
                            });
                    long nowMs = System.currentTimeMillis();
                    boolean fetched = new PollCycle(poller, outbox(), new Runnable() {
                        @Override
                        public void run() {
                            onNetworkConfirmed();
                        }
                    }).runOnce(nowMs);

                    // Each good fetch is kept on disk with its fetch time, so a restarted board
                    // draws it before its first poll.
                    if (fetched) {
                        try (QueueSnapshotStore snapshots = new QueueSnapshotStore(QueuePollService.this)) {
                            snapshots.save(store.getAll(), nowMs);
                        }
                    }

                    // A failed fetch is only logged. The store keeps what it had, and isStale
                    // reports the age.
                    if (!fetched) {
                        KdsLog.warn("poll", "fetch failed; the queue on screen is now stale");
                    }
                } finally {
                    // Released in finally so an exception in the cycle cannot leave every later
                    // poll skipped.
                    pollInFlight.set(false);
                }
            }
        }, "KdsQueuePoll").start();
    }

    /**
     * Runs after a fetch confirmed the network: refreshes the station and, when due, drains telemetry.
     * A failed drain leaves the rows in the store to retry later.
     */
    private void onNetworkConfirmed() {
        try {
            // Caught so a failed station read does not stop the telemetry drain below.
            StationHolder.set(VendorApiHolder.get(this).readStation());
        } catch (Exception e) {
            // Keep the last known station when the read fails.
            KdsLog.warn("poll", "station read failed; keeping the last known state", e);
        }

        TelemetryStore telemetryStore = Telemetry.store();
        if (telemetryStore == null) return;
        long nowMs = System.currentTimeMillis();
        int pending = telemetryStore.size();
        if (!TelemetryDrain.isDue(pending, nowMs - lastTelemetryDrainMs, telemetryFailures)) return;
        // Stamped before draining, so a failed drain also restarts the interval.
        lastTelemetryDrainMs = nowMs;
        int shipped = new TelemetryDrain(telemetryStore, new TelemetryDrain.Shipper() {
            @Override
            public void ship(List<TelemetryEvent> batch) throws IOException {
                VendorApiHolder.get(QueuePollService.this).postTelemetry(batch);
            }
        }).drain();
        // Any shipped row resets the failure count. Nothing shipped with nothing pending counts as
        // neither success nor failure.
        if (shipped > 0) {
            telemetryFailures = 0;
            KdsLog.info("poll", "shipped " + shipped + " event(s)");
        } else if (pending > 0) {
            // Count the failure so the drain backs off.
            telemetryFailures++;
            KdsLog.warn("poll", "telemetry drain refused with " + pending + " row(s) waiting; backing off "
                    + (TelemetryDrain.backoffMs(telemetryFailures) / 1000L) + "s");
        }
    }

    /**
     * The signed-out counterpart to {@link #outbox()}: flushes queued writes on a background thread
     * without polling the queue.
     */
    private void drainOutboxWhileSignedOut() {
        final PollCycle.Outbox box = outbox();
        // Skipped when nothing is queued, so no thread is started.
        if (box.pendingCount() <= 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                KdsLog.info("poll", "signed out; draining the outbox only");
                box.flush();
            }
        }, "KdsOutboxSignedOut").start();
    }

    /**
     * The outbox implementation shared by {@link #pollAsync} and {@link #drainOutboxWhileSignedOut}.
     */
    private PollCycle.Outbox outbox() {
        return new PollCycle.Outbox() {
            @Override public int pendingCount() {
                // Read on each call, so the count includes writes queued after this outbox was
                // made.
                return Writes.pendingCount(QueuePollService.this);
            }

            @Override public void flush() {
                KdsLog.info("poll", "draining " + Writes.pendingCount(QueuePollService.this) + " queued write(s)");
                Writes.drainBlocking(QueuePollService.this);
            }
        };
    }

    private void scheduleNext() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        // With the 5,000 ms window the alarm may fire anywhere from 20 s to 25 s after now.
        long wakeUpTime = System.currentTimeMillis() + 20000L;
        // RTC, not RTC_WAKEUP: a sleeping device is not woken, and the alarm fires once it wakes.
        am.setWindow(AlarmManager.RTC, wakeUpTime, POLL_WINDOW_MS, getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        // From API level S a mutability flag is required, and this intent is never modified.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The same request code and intent every time, so the cancel in onCreate and scheduleNext
        // address one alarm, and there is at most one pending.
        return PendingIntent.getService(this, 0, new Intent(this, QueuePollService.class), flags);
    }

    /** Broadcast fired when a poll changed the queue. */
    public static final String BROADCAST_QUEUE_CHANGED = "com.garbevia.bestring.kds.QUEUE_CHANGED";
}
