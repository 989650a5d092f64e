package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;

/**
 * The handover: an order leaves the board as picked up (stage 3), on the tablet at once and on the
 * server in order after the taps already queued; and its undo from the tray.
 *
 * <p>Both run on the write thread, which is also where taps are queued, so a handover never overtakes
 * a tap and an undo always comes after its handover.</p>
 */
public class PickupHandler {

    private static final String WHERE = "pickup";

    private final QueueStore store;
    private final PickupSender sender;
    private final EventLogger logger;
    private final StateTapHandler taps;

    public PickupHandler(QueueStore store, PickupSender sender, EventLogger logger, StateTapHandler taps) {
        this.store = store;
        this.sender = sender;
        this.logger = logger;
        this.taps = taps;
    }

    /**
     * Marks the order picked up: off the board, into the undo tray, and to the server. With nothing
     * queued it is sent straight; behind queued taps, or when the straight send fails, it joins the
     * outbox and goes out after them with their retries.
     */
    public void markPickedUp(QueueOrder order, long userId, long nowMs) {
        String orderId = order.getOrderId();
        store.applyLocalStatus(orderId, QueueOrder.PICKED_UP);
        logger.log(EventAction.ORDER_PICKED_UP, nowMs, "{\"orderId\":\"" + orderId + "\"}");
        UndoTray.offer(order, nowMs);
        // An empty outbox has nothing in flight either: the head only leaves it after its send.
        if (taps.pendingCount() == 0) {
            try {
                sender.markPickedUp(orderId, userId);
                return;
            } catch (IOException e) {
                KdsLog.warn(WHERE, "handover of " + orderId + " did not reach the server; queued", e);
            }
        }
        taps.enqueue(new PendingWrite(orderId, QueueOrder.PICKED_UP, userId, nowMs));
    }

    /**
     * Walks a handover back to ready, on the server first and then on the board. Blocks on the
     * network: run it on the write thread.
     */
    public UndoTray.Outcome undoPickup(String orderId, long userId, long nowMs) {
        UndoTray.Entry entry = UndoTray.find(orderId);
        if (entry == null) {
            return UndoTray.Outcome.NOTHING;
        }
        if (entry.expired(nowMs)) {
            UndoTray.remove(orderId);
            return UndoTray.Outcome.TOO_LATE;
        }
        // A write for this order still queued means the server has not seen the handover yet, and
        // undoing it there now would be overtaken by the queued stage 3.
        for (PendingWrite write : taps.pending()) {
            if (write.getOrderId().equals(orderId)) {
                return UndoTray.Outcome.UNREACHABLE;
            }
        }
        try {
            sender.undoPickup(orderId, userId);
        } catch (IOException e) {
            KdsLog.warn(WHERE, "undo of " + orderId + " did not reach the server", e);
            return UndoTray.Outcome.UNREACHABLE;
        }
        // Reinstated rather than patched: a poll since the handover has taken the order off the live set.
        store.reinstate(entry.order, QueueOrder.READY_FOR_PICKUP);
        logger.log(EventAction.PICKUP_UNDONE, nowMs, "{\"orderId\":\"" + orderId + "\"}");
        UndoTray.remove(orderId);
        return UndoTray.Outcome.UNDONE;
    }

    /** Sends handovers and their undo to the server. */
    public interface PickupSender {
        void markPickedUp(String orderId, long userId) throws IOException;

        void undoPickup(String orderId, long userId) throws IOException;
    }
}
