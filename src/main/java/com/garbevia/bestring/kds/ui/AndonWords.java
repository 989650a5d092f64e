/*
 * Turns the queue's state and an andon level into display text for the Order-flow and Timeliness
 * elements. Two helpers scan every open order's elapsed time. The oldest feeds the Timeliness
 * words, and the youngest gives the minutes since the last arrival, which the flow WARN text uses.
 */
package com.garbevia.bestring.kds.ui;

import android.content.Context;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;

public final class AndonWords {

    private AndonWords() {
    }

    /** The Order-flow element's words for its level. */
    public static String flow(Context context, QueueStore store, AndonLevel level, long nowMs) {
        // Any level not listed here, such as OK, falls through to the "arriving" text.
        switch (level) {
            case OFF:
                return context.getString(R.string.kds_flow_closed);
            case STOP:
                return context.getString(R.string.kds_flow_closed_open, store.getOrders().size());
            case UNKNOWN:
                // UNKNOWN picks one of two strings depending on whether the store has ever
                // fetched.
                return context.getString(store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED
                        ? R.string.kds_flow_not_monitoring : R.string.kds_flow_unknown);
            case WARN:
                // The sub-minute part is dropped before formatting: 479,000 ms of silence becomes
                // 7 minutes, passed on as 420,000 ms.
                return context.getString(R.string.kds_flow_none_for,
                        QueuePresenter.formatElapsed(minutesSinceLastArrival(store, nowMs) * 60_000L));
            default:
                return context.getString(R.string.kds_flow_arriving);
        }
    }

    /** The Timeliness element's words. */
    public static String timeliness(Context context, QueueStore store, AndonLevel level, long nowMs) {
        if (level == AndonLevel.UNKNOWN) {
            return context.getString(R.string.kds_time_unknown);
        }
        if (store.getOrders().isEmpty()) {
            return context.getString(R.string.kds_time_nothing);
        }
        return context.getString(R.string.kds_time_oldest,
                QueuePresenter.formatElapsed(oldestOpenMs(store, nowMs)));
    }

    public static long oldestOpenMs(QueueStore store, long nowMs) {
        // Starting at 0 means an empty queue yields 0, and any negative elapsed time is floored at
        // 0.
        long oldest = 0L;
        for (QueueOrder o : store.getOrders()) {
            oldest = Math.max(oldest, o.elapsedMs(nowMs));
        }
        return oldest;
    }

    public static int minutesSinceLastArrival(QueueStore store, long nowMs) {
        long youngest = Long.MAX_VALUE;
        for (QueueOrder o : store.getOrders()) {
            youngest = Math.min(youngest, o.elapsedMs(nowMs));
        }
        // An empty queue yields 0 instead of the sentinel; otherwise whole minutes are truncated,
        // e.g. 150,000 ms gives 2.
        return youngest == Long.MAX_VALUE ? 0 : (int) (youngest / 60_000L);
    }
}
