package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.List;

/**
 * Judges how late an order is in its current stage, against the limits the server set for it: a new
 * order against start, a cooking one against ready, a ready one against pickup.
 *
 * <p>Past the stage's limit an order is {@link Level#LATE}; past twice the limit it is
 * {@link Level#OVERDUE}. Plain Java, so it is testable off-device.</p>
 */
public final class TimelinessPresenter {

    private TimelinessPresenter() {}

    /** Ordered from best to worst, so a larger ordinal is worse. */
    public enum Level {
        ON_TIME, LATE, OVERDUE
    }

    /** One order's level at {@code nowMs}; a picked-up order is never late. */
    public static Level level(QueueOrder order, long nowMs) {
        OrderTimings timings = order.getTimings();
        int limitSeconds;
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:
                limitSeconds = timings.getNewToStartMaxSeconds();
                break;
            case QueueOrder.PREPARING:
                limitSeconds = timings.getStartToReadyMaxSeconds();
                break;
            case QueueOrder.READY_FOR_PICKUP:
                limitSeconds = timings.getReadyToPickupMaxSeconds();
                break;
            default:
                return Level.ON_TIME;
        }
        long limitMs = limitSeconds * 1000L;
        long inStateMs = order.inStateMs(nowMs);
        if (inStateMs > 2 * limitMs) return Level.OVERDUE;
        if (inStateMs > limitMs) return Level.LATE;
        return Level.ON_TIME;
    }

    /** The worst level among {@code orders}; ON_TIME for none. */
    public static Level worst(List<QueueOrder> orders, long nowMs) {
        Level worst = Level.ON_TIME;
        for (QueueOrder order : orders) {
            Level level = level(order, nowMs);
            if (level.ordinal() > worst.ordinal()) worst = level;
        }
        return worst;
    }
}
