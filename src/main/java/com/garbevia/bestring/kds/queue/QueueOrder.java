package com.garbevia.bestring.kds.queue;

import java.util.Collections;
import java.util.List;

/**
 * One watched order as the KDS tracks it.
 *
 * <p>Timestamps are raw ms ({@code placedAtMs}, {@code stateSinceMs}). Elapsed time is derived from
 * a clock passed in ({@link #elapsedMs(long)}), so tests and the tile need no mocking.</p>
 */
public class QueueOrder {

    /** Placed, clerk has not started. */
    public static final int PLACED = 0;
    /** A clerk is working it. */
    public static final int PREPARING = 1;
    /** Bagged, waiting for the guest. */
    public static final int READY_FOR_PICKUP = 2;
    /** Collected. */
    public static final int PICKED_UP = 3;

    private final String orderId;
    private final String pickupCode;
    private final String guestName;
    /**
     * Status is final, so a status change means building a new QueueOrder, as QueueStore does.
     */
    private final int fulfillmentStatus;
    private final long placedAtMs;
    /** The order's line items; empty when none were supplied. */
    private List<LineItem> items = Collections.emptyList();

    /** Where the order is headed; "" when not set. */
    private String destinationName = "";

    public QueueOrder(String orderId, String pickupCode, String guestName,
                      int fulfillmentStatus, long placedAtMs) {
        this.orderId = orderId;
        this.pickupCode = pickupCode;
        this.guestName = guestName;
        this.fulfillmentStatus = fulfillmentStatus;
        this.placedAtMs = placedAtMs;
        // Anchoring at placement makes inStateMs equal to a clamped elapsedMs until withTimings
        // sets a later anchor.
        this.stateSinceMs = placedAtMs;
    }

    // -------------------------------------------------------------------
    // Identity
    // -------------------------------------------------------------------

    public String getOrderId() { return orderId; }

    public String getPickupCode() { return pickupCode; }

    public String getGuestName() { return guestName; }

    /** The destination name, or "" when not set. */
    public String getDestinationName() { return destinationName; }

    /** One of {@link #PLACED} / {@link #PREPARING} / {@link #READY_FOR_PICKUP} / {@link #PICKED_UP}. */
    public int getFulfillmentStatus() { return fulfillmentStatus; }

    public long getPlacedAtMs() { return placedAtMs; }

    /** Line items. Never null. */
    public List<LineItem> getItems() { return items; }

    // -------------------------------------------------------------------
    // Handover detail
    // -------------------------------------------------------------------

    private List<FulfillmentStep> history = Collections.emptyList();
    /** When the order was fulfilled, ms; 0 while it is still open. */
    private long fulfilledAtMs;
    /**
     * Defaults to false, with fulfilledAtMs at 0, until setHandoverDetail runs.
     */
    private boolean voided;
    private List<GuestMessage> guestMessages = Collections.emptyList();

    // -------------------------------------------------------------------
    // Timers
    // -------------------------------------------------------------------

    private OrderTimings timings = OrderTimings.DEFAULT;

    /** The instant this order entered its current state; defaults to the placement time. */
    private long stateSinceMs;

    /** The time spent in the current state, never negative. */
    public long inStateMs(long nowMs) {
        // Clamped at zero. With now at 1,000 and the anchor at 1,500 this returns 0, not -500.
        return Math.max(0L, nowMs - stateSinceMs);
    }

    /**
     * Sets the state anchor and timing policy on this order; a non-positive anchor falls back to the
     * placement time and a null policy to {@link OrderTimings#DEFAULT}.
     *
     * @return this order
     */
    public QueueOrder withTimings(long stateSinceMs, OrderTimings timings) {
        // An anchor of 0 or less counts as unset, so the timer runs from the placement time.
        this.stateSinceMs = stateSinceMs > 0 ? stateSinceMs : placedAtMs;
        this.timings = timings != null ? timings : OrderTimings.DEFAULT;
        return this;
    }

    /** Sets the destination; {@code null} is stored as "". */
    public QueueOrder withDestination(String destinationName) {
        this.destinationName = destinationName != null ? destinationName : "";
        return this;
    }

    /** Sets the line items as an unmodifiable view; {@code null} is stored as an empty list. */
    public QueueOrder withItems(List<LineItem> items) {
        // This is a read-only view over the caller's list. Nothing can be added through it, but
        // later changes the caller makes to that list still show.
        this.items = items == null ? Collections.<LineItem>emptyList()
                : Collections.unmodifiableList(items);
        return this;
    }

    /** Sets the fulfillment time, void flag, history and guest messages; null lists become empty. */
    public void setHandoverDetail(long fulfilledAtMs, boolean voided,
                                  List<FulfillmentStep> history, List<GuestMessage> guestMessages) {
        this.fulfilledAtMs = fulfilledAtMs;
        this.voided = voided;
        // History and messages are kept as given, not wrapped the way items are.
        this.history = history == null ? Collections.<FulfillmentStep>emptyList() : history;
        this.guestMessages = guestMessages == null ? Collections.<GuestMessage>emptyList() : guestMessages;
    }

    public long getStateSinceMs() { return stateSinceMs; }

    /** Whether this order was voided. */
    public boolean isVoided() { return voided; }

    /** When the order was fulfilled, ms, or 0 while it is still open. */
    public long getFulfilledAtMs() { return fulfilledAtMs; }

    /** The fulfillment steps. Never null. */
    public List<FulfillmentStep> getHistory() { return history; }

    /** The guest-messaging records. Never null. */
    public List<GuestMessage> getGuestMessages() { return guestMessages; }

    /** The timing policy this order's timers run under. */
    public OrderTimings getTimings() { return timings; }

    /**
     * Milliseconds since the order was placed. Returns a negative value for a clock set before
     * placement; callers clamp rather than this method.
     */
    public long elapsedMs(long nowMs) {
        // Unlike inStateMs this is not clamped: placed at 10,000 with now at 9,000 returns -1,000.
        return nowMs - placedAtMs;
    }

}
