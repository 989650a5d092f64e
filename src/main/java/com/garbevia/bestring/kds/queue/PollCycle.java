package com.garbevia.bestring.kds.queue;

/**
 * What the poll service runs every 20 s: push the queued taps, then fetch the queue.
 *
 * <p>The order matters. The fetch replaces the live set with what the server holds, so a tap still
 * sitting in the outbox would be drawn back to its old stage; flushing first lets the server hear
 * the taps before it is asked for the queue.</p>
 */
public class PollCycle {

    private final QueuePoller poller;
    private final Outbox outbox;
    private final Runnable onNetworkConfirmed;

    public PollCycle(QueuePoller poller, Outbox outbox, Runnable onNetworkConfirmed) {
        this.poller = poller;
        this.outbox = outbox;
        this.onNetworkConfirmed = onNetworkConfirmed;
    }

    /**
     * One cycle: flush when anything is queued, fetch, and run {@code onNetworkConfirmed} after a good
     * fetch.
     *
     * @return whether the fetch succeeded
     */
    public boolean runOnce(long nowMs) {
        // A failed flush does not skip the fetch: the writes stay queued for the next cycle, and the
        // board still learns about new orders.
        if (outbox.pendingCount() > 0) {
            outbox.flush();
        }
        boolean fetched = poller.poll(nowMs);
        if (fetched) {
            onNetworkConfirmed.run();
        }
        return fetched;
    }

    /** The queued writes as the cycle sees them. */
    public interface Outbox {
        int pendingCount();

        /** Sends what it can, oldest first, and returns when done or stopped by a failure. */
        void flush();
    }
}
