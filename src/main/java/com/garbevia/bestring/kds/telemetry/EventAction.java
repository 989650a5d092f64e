package com.garbevia.bestring.kds.telemetry;

/**
 * What happened. The server receives {@link #name()}, so renaming a constant changes the string it
 * stores.
 */
public enum EventAction {
    /** A tap moved an order to cooking. */
    ORDER_STARTED,
    /** A tap moved an order to ready. */
    ORDER_READY,
    /** A queued stage write ran out of retries and was dropped. */
    WRITE_ABANDONED,
    /** An order was voided from its detail screen. */
    ORDER_VOIDED,
    /** The clerk sent a help request. */
    HELP_REQUESTED,
    /** A handover marked an order picked up. */
    ORDER_PICKED_UP,
    /** A handover was undone from the undo tray. */
    PICKUP_UNDONE,
    /** One network layer's verdict from a cycle. */
    LAYER_STATE,
    /** One DNS or TCP probe from a cycle. */
    PROBE,
    /** The periodic summary of every network layer. */
    HEARTBEAT
}
