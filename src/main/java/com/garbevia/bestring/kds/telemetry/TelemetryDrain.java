/*
 * Decides when queued telemetry events are due to ship and ships them in size-limited batches.
 * isDue and backoffMs are pure policy helpers for a caller's scheduling. drain() repeatedly peeks
 * up to fifty events, trims the batch to a body-size estimate and hands it to the Shipper. It
 * deletes events only after a successful ship, so a failed ship ends the loop with those events
 * still stored.
 */
package com.garbevia.bestring.kds.telemetry;

import java.io.IOException;
import java.util.List;

public class TelemetryDrain {

    public static final int BATCH_SIZE = 50;
    public static final int MAX_BODY_BYTES = 6 * 1024;
    public static final long MAX_INTERVAL_MS = 5 * 60 * 1000L;
    public static final long MAX_BACKOFF_MS = 30 * 60 * 1000L;
    /**
     * Equal to BATCH_SIZE, so one full batch is enough to make isDue true without waiting for
     * MAX_INTERVAL_MS.
     */
    public static final int MIN_BATCH = BATCH_SIZE;

    private static final int PER_EVENT_OVERHEAD_BYTES = 80;

    private final TelemetryStore store;
    private final Shipper shipper;

    public interface Shipper {
        void ship(List<TelemetryEvent> batch) throws IOException;
    }

    public static boolean isDue(int pending, long sinceLastMs, int consecutiveFailures) {
        if (pending <= 0) {
            return false;
        }
        // After a failure only the backoff time counts, and a full batch does not shorten the
        // wait.
        if (consecutiveFailures > 0) {
            return sinceLastMs >= backoffMs(consecutiveFailures);
        }
        return pending >= MIN_BATCH || sinceLastMs >= MAX_INTERVAL_MS;
    }

    public static long backoffMs(int consecutiveFailures) {
        if (consecutiveFailures <= 0) {
            return 0L;
        }
        long delay = MAX_INTERVAL_MS;
        // Doubles from five minutes per extra failure: 1 gives 5 min, 2 gives 10, 3 gives 20, 4
        // reaches 40 and is capped to 30. The loop stops at the cap, so large counts cannot
        // overflow.
        for (int i = 1; i < consecutiveFailures && delay < MAX_BACKOFF_MS; i++) {
            delay *= 2;
        }
        return Math.min(delay, MAX_BACKOFF_MS);
    }

    /**
     * Estimates the body as 2 bytes plus each event's detail length plus 80. It cuts before the
     * first event that pushes past 6144 but always keeps the first event. E.g. with 3000-char
     * details, the totals are 3082 and then 6162, so one event is returned.
     */
    public static List<TelemetryEvent> trimToBudget(List<TelemetryEvent> batch) {
        int used = 2; // brackets
        for (int i = 0; i < batch.size(); i++) {
            TelemetryEvent e = batch.get(i);
            int detail = e.getDetailJson() == null ? 0 : e.getDetailJson().length();
            used += detail + PER_EVENT_OVERHEAD_BYTES;
            if (used > MAX_BODY_BYTES && i > 0) {
                return batch.subList(0, i);
            }
        }
        return batch;
    }

    public TelemetryDrain(TelemetryStore store, Shipper shipper) {
        this.store = store;
        this.shipper = shipper;
    }

    /** Ships batches until the store drains or a ship fails. Returns events shipped. */
    public int drain() {
        int shipped = 0;
        while (true) {
            List<TelemetryEvent> batch = trimToBudget(store.peek(BATCH_SIZE));
            if (batch.isEmpty()) {
                return shipped;
            }
            try {
                shipper.ship(batch);
            } catch (IOException e) {
                return shipped;
            }
            // Runs only after ship succeeds, deleting through the last shipped event's id; events
            // trimmed off this batch stay stored for the next peek.
            store.deleteUpTo(batch.get(batch.size() - 1).getId());
            shipped += batch.size();
        }
    }
}
