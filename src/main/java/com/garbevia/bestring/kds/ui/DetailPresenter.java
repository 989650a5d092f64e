package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.List;

/**
 * What may be done to an order, given its state.
 *
 * <p>The advances are derived from {@link QueueOrder#getFulfillmentStatus()} and
 * whether the order is voided, nothing else. A picked-up order (status 3) and a
 * voided order have no advance at all.
 */
public class DetailPresenter {

    /**
     * The word the detail pane shows for the order's state, derived from its
     * fulfillment status.
     */
    public enum StateLabel { NOT_STARTED, COOKING, READY_FOR_GUEST, PICKED_UP }

    /**
     * The moves an order can be given: the forward advances, the steps back to a
     * prior state, and none.
     */
    public enum Advance { MARK_READY, START_COOKING, BACK_TO_NEW, HAND_IT_OVER, BACK_TO_COOKING, NONE }

    /** Why the void may not be committed. */
    public enum VoidBlock { CLOUD_UNREACHABLE, ALREADY_VOIDED, ALREADY_PICKED_UP }

    private final IndicatorStatusTable indicators;

    public DetailPresenter(IndicatorStatusTable indicators) {
        this.indicators = indicators;
    }

    /**
     * The state word for this order — an enum, so the detail pane resolves the
     * wording against its own resources.
     */
    public StateLabel stateLabel(QueueOrder order) {
        // Only statuses 1 to 3 have their own label; 0 and any other value, negatives included,
        // read NOT_STARTED.
        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PREPARING:        return StateLabel.COOKING;
            case QueueOrder.READY_FOR_PICKUP: return StateLabel.READY_FOR_GUEST;
            case QueueOrder.PICKED_UP:        return StateLabel.PICKED_UP;
            default:      return StateLabel.NOT_STARTED;
        }
    }

    /** The advance this order's state offers, or NONE where the kitchen may not move it. */
    public Advance primary(QueueOrder order) {
        // Checked before the status, so a voided order offers nothing at any status.
        if (order.isVoided()) return Advance.NONE;

        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:
            // Status 0 and 1 both offer MARK_READY, so a new order can go straight to ready
            // without cooking.
            case QueueOrder.PREPARING:
                return Advance.MARK_READY;
            case QueueOrder.READY_FOR_PICKUP:
                return Advance.HAND_IT_OVER;
            // Picked up (3) and any unrecognized status offer no advance.
            default:
                return Advance.NONE;
        }
    }

    /**
     * The secondary move: start cooking a new order, or walk a cooking or ready
     * order back to its prior state. Never offered after pickup or on a voided order.
     */
    public Advance secondary(QueueOrder order) {
        if (order.isVoided()) return Advance.NONE;

        switch (order.getFulfillmentStatus()) {
            case QueueOrder.PLACED:           return Advance.START_COOKING;
            case QueueOrder.PREPARING:        return Advance.BACK_TO_NEW;
            case QueueOrder.READY_FOR_PICKUP: return Advance.BACK_TO_COOKING;
            default:  return Advance.NONE;
        }
    }

    /** The status an advance writes, or -1 where it writes none. */
    public static int statusFor(Advance advance) {
        // START_COOKING and BACK_TO_COOKING both write 1. HAND_IT_OVER and NONE return -1, so
        // callers must not write -1 as a status.
        switch (advance) {
            case START_COOKING:    return QueueOrder.PREPARING;
            case MARK_READY:       return QueueOrder.READY_FOR_PICKUP;
            case BACK_TO_NEW:      return QueueOrder.PLACED;
            case BACK_TO_COOKING:  return QueueOrder.PREPARING;
            default:               return -1;
        }
    }

    /**
     * Whether the void may be committed, and if not, why; null when it may. The
     * cloud must be reachable for a void.
     */
    public VoidBlock voidBlock(QueueOrder order, long now) {
        // Voided is tested before picked up, so an order that is both reports ALREADY_VOIDED; the
        // cloud is consulted only when neither applies.
        if (order.isVoided()) return VoidBlock.ALREADY_VOIDED;
        if (order.getFulfillmentStatus() == QueueOrder.PICKED_UP) {
            return VoidBlock.ALREADY_PICKED_UP;
        }

        IndicatorStatusTable.State cloud =
                indicators.getDisplayState(IndicatorStatusTable.Indicator.CLOUD, now);
        // UNKNOWN blocks like RED; every other cloud state lets the void through.
        if (cloud == IndicatorStatusTable.State.RED
                || cloud == IndicatorStatusTable.State.UNKNOWN) {
            return VoidBlock.CLOUD_UNREACHABLE;
        }
        return null;
    }

    /** Total units on the order — quantities summed, not lines counted. */
    public static int itemCount(QueueOrder order) {
        // An order with no items counts 0. Quantities 2 and 3 give 5, not 2.
        int units = 0;
        for (LineItem item : order.getItems()) units += item.getQuantity();
        return units;
    }

    /**
     * The full order read back as "quantity name" pairs separated by commas.
     * Never truncated.
     */
    public static String readback(QueueOrder order) {
        // No items gives an empty string. Quantities 2 and 1 read "2 Fries, 1 Cola", with no
        // trailing separator.
        StringBuilder out = new StringBuilder();
        List<LineItem> items = order.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(items.get(i).getQuantity()).append(' ').append(items.get(i).getName());
        }
        return out.toString();
    }

    /** The one-based position label for a zero-based index. */
    public static String positionLabel(int zeroBasedIndex) {
        // Index 0 reads "1".
        return String.valueOf(zeroBasedIndex + 1);
    }

}
