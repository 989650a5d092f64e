package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

import java.util.List;
import java.util.Locale;

/**
 * Turns the {@link QueueStore} into what the deck draws. Pure model code: it answers
 * <em>what are we showing, and which state is the lane in</em>, and never touches a View.
 */
public class QueuePresenter {

    /**
     * Why the deck is empty, which is not always that there are no orders.
     *
     * <ul>
     *   <li>{@link #NOT_EMPTY} — it isn't.
     *   <li>{@link #UNREACHABLE} — the connection is red.
     *   <li>{@link #UNKNOWN} — the connection state is not known, so emptiness can't be
     *       asserted either way.
     *   <li>{@link #DEGRADED} — the connection is yellow.
     *   <li>{@link #NEVER_FETCHED} — nothing has been fetched yet, so "empty" would be a guess.
     *   <li>{@link #STALE} — the last fetch aged out.
     *   <li>{@link #GENUINELY_EMPTY} — the fresh lane really has nothing on it.
     * </ul>
     */
    public enum EmptyReason {
        NOT_EMPTY, UNREACHABLE, UNKNOWN, DEGRADED, NEVER_FETCHED, STALE, GENUINELY_EMPTY
    }

    /** How late a ticket is, as drawn on its clock. */
    public enum Timeliness {
        /** on track. */
        NORMAL,
        /** late. */
        WARN,
        /** overdue. */
        ALERT
    }

    private final QueueStore store;

    public QueuePresenter(QueueStore store) {
        this.store = store;
    }

    /**
     * Why the deck is empty:
     *
     * <ul>
     *   <li>the store has cards → {@link EmptyReason#NOT_EMPTY};
     *   <li>red → {@link EmptyReason#UNREACHABLE}, unknown → {@link EmptyReason#UNKNOWN},
     *       yellow → {@link EmptyReason#DEGRADED};
     *   <li>otherwise nothing fetched yet → {@link EmptyReason#NEVER_FETCHED}, an aged-out
     *       fetch → {@link EmptyReason#STALE}, else {@link EmptyReason#GENUINELY_EMPTY}.
     * </ul>
     */
    public EmptyReason emptyReason(long nowMs, IndicatorStatusTable.State connection) {
        // Any order present wins, whatever the connection state.
        if (!store.getOrders().isEmpty()) {
            return EmptyReason.NOT_EMPTY;
        }
        // A connection state that cannot vouch for the quiet is reported before the
        // snapshot coverage is considered.
        switch (connection) {
            case RED:
                return EmptyReason.UNREACHABLE;
            case UNKNOWN:
                return EmptyReason.UNKNOWN;
            case YELLOW:
                return EmptyReason.DEGRADED;
            default:
                break;
        }
        // Checked before staleness, so a store that was never fetched is never reported as stale.
        if (store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED) {
            return EmptyReason.NEVER_FETCHED;
        }
        if (store.isStale(nowMs)) {
            return EmptyReason.STALE;
        }
        return EmptyReason.GENUINELY_EMPTY;
    }

    /** The orders the current lane wants, as the store holds them. */
    public List<QueueOrder> visibleOrders() {
        return store.getOrders();
    }

    /**
     * Judges one ticket's elapsed time, mapping {@link TimelinessPresenter}'s level onto
     * the bands the deck draws.
     */
    public Timeliness timeliness(QueueOrder order, long nowMs) {
        // Every level other than OVERDUE and LATE is drawn as on track.
        switch (TimelinessPresenter.level(order, nowMs)) {
            case OVERDUE:
                return Timeliness.ALERT;
            case LATE:
                return Timeliness.WARN;
            default:
                return Timeliness.NORMAL;
        }
    }

    /** The worst timeliness anywhere on the lane. */
    public Timeliness worstTimeliness(long nowMs) {
        // An empty store yields NORMAL. The loop returns at the first ALERT because nothing ranks
        // worse.
        Timeliness worst = Timeliness.NORMAL;
        for (QueueOrder order : store.getOrders()) {
            Timeliness level = timeliness(order, nowMs);
            if (level == Timeliness.ALERT) {
                return Timeliness.ALERT;
            }
            if (level == Timeliness.WARN) {
                worst = Timeliness.WARN;
            }
        }
        return worst;
    }

    /**
     * Formats an elapsed span: {@code <1m} under a minute, {@code 7m} under an hour,
     * {@code 1h 08m} past it, {@code 2d 3h 08m} past a day (a zero hour is left out).
     */
    public static String formatElapsed(long elapsedMs) {
        // Division truncates toward zero and negatives clamp to 0, so any span under a minute, or
        // a clock running behind, reads "<1m".
        long minutes = Math.max(0L, elapsedMs / 60000L);
        if (minutes < 1L) {
            return "<1m";
        }
        // For 3068 minutes: 2 days (2880), then 188 left, which is 3h and 8m, giving "2d 3h 08m".
        // For 2885 minutes the zero hour is dropped, giving "2d 05m".
        long days = minutes / 1440L;
        long hours = (minutes % 1440L) / 60L;
        long restMinutes = minutes % 60L;
        StringBuilder out = new StringBuilder();
        if (days > 0L) {
            out.append(days).append("d ");
        }
        if (hours > 0L) {
            out.append(hours).append("h ");
        }
        if (out.length() == 0) {
            // Under an hour the minutes are not padded, so 7 gives "7m".
            return restMinutes + "m";
        }
        // Locale.US keeps ASCII digits whatever the device locale.
        return out.append(String.format(Locale.US, "%02dm", restMinutes)).toString();
    }
}
