package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import java.io.IOException;
import java.util.List;

/**
 * The thing that decides what a tap does.
 *
 * <p>A tap applies the new stage locally, queues a write for it in the outbox and asks the drain to
 * push it. Writes leave the outbox oldest first, and a write that has run out of retries is dropped,
 * leaving the next poll to put the order back where the server has it.
 */
public class StateTapHandler {

    private static final String WHERE = "writes";

    private final QueueStore store;
    private final WriteSender sender;
    private final Listener listener;
    private final OutboxStore outbox;
    private final EventLogger telemetry;
    private Drain drain = new Drain() {
        // Default does the send inline; a real caller swaps this for one that wakes its worker.
        @Override
        public void request() {
            flush();
        }
    };
    // The outbox size, kept here so it is not re-counted on every call. -1 means "not looked at yet".
    private volatile int cachedPending = -1;

    public StateTapHandler(QueueStore store, WriteSender sender, Listener listener, OutboxStore outbox,
                           EventLogger telemetry) {
        this.store = store;
        this.sender = sender;
        this.listener = listener;
        this.outbox = outbox;
        this.telemetry = telemetry;
    }

    /**
     * Who does the send.
     */
    public void setDrain(Drain value) {
        this.drain = value;
    }

    /**
     * No persistence: the queued writes are only kept in memory.
     */
    public StateTapHandler(QueueStore store, WriteSender sender, Listener listener) {
        // Queued writes are lost when the process ends.
        this(store, sender, listener, new InMemoryOutboxStore());
    }

    public StateTapHandler(QueueStore store, WriteSender sender, Listener listener, OutboxStore outbox) {
        // By default the events go to a small in-memory buffer that nothing sends.
        this(store, sender, listener, outbox, new EventLogger(new InMemoryTelemetryStore(64), new TelemetryGate(BuildConfig.TELEMETRY_VERBOSE)));
    }

    /**
     * The next stage an order should be moved to, one stage at a time. A tap on a ready order has
     * nothing left to do.
     */
    public static int nextStatus(int current) {
        // 0 goes to 1 and 1 goes to 2. Any other value, including 2, comes back unchanged, so
        // moveTo refuses it as not ahead.
        switch (current) {
            case QueueOrder.PLACED: return QueueOrder.PREPARING;
            case QueueOrder.PREPARING: return QueueOrder.READY_FOR_PICKUP;
            default: return current;
        }
    }

    /**
     * Move the card to its next stage. Returns false when there is nowhere to go.
     */
    public boolean tap(QueueOrder order, long userId, long nowMs) {
        int target = nextStatus(order.getFulfillmentStatus());
        return moveTo(order, target, userId, nowMs);
    }

    /**
     * Move the card to a given stage, which need not be the next one. It still only looks ahead: it
     * will not put an order back to a stage it already passed.
     */
    public boolean advanceTo(QueueOrder order, int target, long userId, long nowMs) {
        return moveTo(order, target, userId, nowMs);
    }

    /**
     * Move the card straight to ready.
     */
    public boolean tapReady(QueueOrder order, long userId, long nowMs) {
        // Passes the current stage explicitly, so an order at 0 or 1 jumps to 2, and one already
        // at 2 or beyond returns false.
        return moveTo(order, QueueOrder.READY_FOR_PICKUP, order.getFulfillmentStatus(), userId, nowMs);
    }

    /** Moves from the order's current stage. */
    private boolean moveTo(QueueOrder order, int target, long userId, long nowMs) {
        return moveTo(order, target, order.getFulfillmentStatus(), userId, nowMs);
    }

    // Taps and sends count from different threads; one at a time, so the last count to land is
    // the newest.
    private synchronized void countChanged() {
        cachedPending = outbox.size();
    }

    /**
     * Applies the move locally, queues the write and asks for a drain. Only moves forward: a target at
     * or behind the current stage does nothing and returns false.
     */
    private boolean moveTo(QueueOrder order, int target, int current, long userId, long nowMs) {
        // Equal counts as behind. For example, current 1 with target 1 or 0 returns false, and
        // nothing is applied, queued or logged.
        if (target <= current) {
            return false;
        }
        // The local stage is applied before the write is queued, so the screen shows the move even
        // while the send is still pending or failing.
        store.applyLocalStatus(order.getOrderId(), target);
        outbox.enqueue(new PendingWrite(order.getOrderId(), target, userId, nowMs));
        // Refreshed after the enqueue so pendingCount already includes this write when the
        // listener redraws.
        countChanged();
        listener.onLocalChange();
        // Only a move to 2 is logged as ready; every other target is logged as started.
        telemetry.log(target == QueueOrder.READY_FOR_PICKUP ? EventAction.ORDER_READY : EventAction.ORDER_STARTED,
                nowMs, "{\"orderId\":\"" + order.getOrderId() + "\"}");
        // drain, not flush, so the caller does not wait on the send.
        drain.request();
        return true;
    }

    /**
     * Push the outbox to the server, oldest first, stopping dead on the first send that does not go
     * through. Never skip one and go on to the next: taps are ordered, and writing the second one while
     * the first never arrived publishes a stage the order has not actually reached yet.
     *
     * The head row is read without being removed and only comes off on success, so a crash mid-send
     * loses nothing and sends again later.
     */
    public void flush() {
        while (outbox.size() > 0) {
            List<PendingWrite> queued = outbox.peekAll();
            // Guards get(0) in case peekAll disagrees with size.
            if (queued.isEmpty()) {
                return;
            }
            PendingWrite write = queued.get(0);
            // A write out of retries is removed without another send attempt.
            if (!write.shouldRetry()) {
                // Out of retries: dropped, and the next poll puts the order back where the server has it.
                KdsLog.warn(WHERE, "gave up on " + write.getOrderId() + " -> " + write.getToStatus()
                        + " after " + write.getAttempts()
                        + " attempts; the next poll will put it back where the server has it");
                telemetry.log(EventAction.WRITE_ABANDONED, write.getQueuedAtMs(),
                        "{\"orderId\":\"" + write.getOrderId() + "\",\"toStatus\":\"" + write.getToStatus() + "\"}");
                outbox.removeFirst();
                countChanged();
                continue;
            }
            // Counted before the send, so a send that throws or never completes still uses up one
            // retry.
            outbox.recordAttemptOnFirst();
            try {
                // Only an IOException stops the loop quietly. Any unchecked exception leaves flush
                // with the head still queued.
                sender.send(write);
                outbox.removeFirst();
                countChanged();
            } catch (IOException e) {
                // Everything behind it is newer, so the loop stops here on purpose.
                return;
            }
        }
    }

    /**
     * Sends one queued write to the server.
     */
    public interface WriteSender {
        void send(PendingWrite write) throws IOException;
    }

    /**
     * Told when a tap changed an order locally.
     */
    public interface Listener {
        void onLocalChange();
    }

    /**
     * What runs a flush request. The default is the inline version above; it can be swapped with
     * setDrain().
     */
    public interface Drain {
        void request();
    }

    /** Queue a write and ask for a drain. */
    public void enqueue(PendingWrite write) {
        // Unlike a tap, this does not touch the store or the listener; only the write is queued.
        outbox.enqueue(write);
        countChanged();
        // Always pushed, not just the first in.
        drain.request();
    }

    /** How big the push backlog is, for telling the merchant there is something waiting to go. */
    public int pendingCount() {
        // Read once so the check and the return see the same value.
        int known = cachedPending;
        if (known >= 0) {
            return known;
        }
        // Two threads may both count here; both store the same outbox size.
        cachedPending = outbox.size();
        return cachedPending;
    }

    public List<PendingWrite> pending() {
        return outbox.peekAll();
    }
}
