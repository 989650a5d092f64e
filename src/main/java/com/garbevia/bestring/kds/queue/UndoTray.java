package com.garbevia.bestring.kds.queue;

import com.garbevia.bestring.kds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent handovers the board offers to undo, each for {@link #WINDOW_MS} after it was handed over.
 *
 * <p>One tray for the process, like the queue store: {@link PickupHandler} puts handovers in and takes
 * undone ones out, the board draws {@link #entries(long)} with a countdown and hears about changes
 * through {@link #setListener}, and signing out clears it.</p>
 */
public final class UndoTray {

    /** How long a handover can be undone. */
    public static final long WINDOW_MS = 60_000L;

    /** Newest first. */
    private static final List<Entry> entries = new ArrayList<>();
    /** Read without the lock, so a change is told outside it. */
    private static volatile Listener listener;

    private UndoTray() {}

    /** What an undo came to, with the message the board shows for it (0 for none). */
    public enum Outcome {
        /** The server walked the order back to ready, and the board has it again. */
        UNDONE(0),
        /** The countdown ran out: the handover stands. */
        TOO_LATE(R.string.kds_undo_too_late),
        /** The server did not take the undo; the row stays while its countdown runs. */
        UNREACHABLE(R.string.kds_undo_unreachable),
        /** The handover is no longer in the tray (already undone, or the tray was cleared). */
        NOTHING(R.string.kds_undo_nothing);

        /** The string resource for a toast, or 0 when nothing needs saying. */
        public final int message;

        Outcome(int message) {
            this.message = message;
        }
    }

    /** Told whenever a row comes or goes, on whatever thread changed the tray. */
    public interface Listener {
        void onTrayChanged();
    }

    /** One handover in the tray. */
    public static final class Entry {
        /** The order as it was when handed over, so an undo can put it back on the board. */
        final QueueOrder order;
        final long handedOverAtMs;

        Entry(QueueOrder order, long handedOverAtMs) {
            this.order = order;
            this.handedOverAtMs = handedOverAtMs;
        }

        public String getOrderId() { return order.getOrderId(); }

        public String getPickupCode() { return order.getPickupCode(); }

        /** Whole seconds left to undo, rounded up, never negative. */
        public int secondsLeft(long nowMs) {
            long left = handedOverAtMs + WINDOW_MS - nowMs;
            return left <= 0 ? 0 : (int) ((left + 999L) / 1000L);
        }

        boolean expired(long nowMs) {
            return nowMs >= handedOverAtMs + WINDOW_MS;
        }
    }

    public static void setListener(Listener value) {
        listener = value;
    }

    /** The handovers that can still be undone, newest first; expired ones leave the tray here. */
    public static List<Entry> entries(long nowMs) {
        synchronized (entries) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).expired(nowMs)) entries.remove(i);
            }
            return new ArrayList<>(entries);
        }
    }

    /** Empties the tray, so the next clerk cannot undo the last one's handovers. */
    public static void clear() {
        synchronized (entries) {
            entries.clear();
        }
        changed();
    }

    /** Puts a handover at the front of the tray, replacing an older row for the same order. */
    static void offer(QueueOrder order, long nowMs) {
        synchronized (entries) {
            removeRow(order.getOrderId());
            entries.add(0, new Entry(order, nowMs));
        }
        changed();
    }

    /** The row for this order, or null when the tray does not hold it. */
    static Entry find(String orderId) {
        synchronized (entries) {
            for (Entry entry : entries) {
                if (entry.getOrderId().equals(orderId)) return entry;
            }
            return null;
        }
    }

    static void remove(String orderId) {
        synchronized (entries) {
            removeRow(orderId);
        }
        changed();
    }

    private static void removeRow(String orderId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getOrderId().equals(orderId)) {
                entries.remove(i);
                return;
            }
        }
    }

    private static void changed() {
        Listener current = listener;
        if (current != null) current.onTrayChanged();
    }
}
