package com.garbevia.bestring.kds.queue;

/**
 * The time limits an order's stages run under, in seconds, as the server sets them per order.
 *
 * <p>Plain data, no Android imports, so it is testable off-device.</p>
 */
public class OrderTimings {

    /** What an order runs under when the server sends no limits. */
    public static final OrderTimings DEFAULT = new OrderTimings(180, 0, 600, 300);

    /** How long a new order may wait before a clerk starts it. */
    private final int newToStartMaxSeconds;
    /** The shortest believable cooking time; the server's, not judged on the tablet. */
    private final int startToReadyMinSeconds;
    /** How long an order may cook before it is ready. */
    private final int startToReadyMaxSeconds;
    /** How long a ready order may wait for its guest. */
    private final int readyToPickupMaxSeconds;

    public OrderTimings(int newToStartMaxSeconds, int startToReadyMinSeconds,
                        int startToReadyMaxSeconds, int readyToPickupMaxSeconds) {
        this.newToStartMaxSeconds = newToStartMaxSeconds;
        this.startToReadyMinSeconds = startToReadyMinSeconds;
        this.startToReadyMaxSeconds = startToReadyMaxSeconds;
        this.readyToPickupMaxSeconds = readyToPickupMaxSeconds;
    }

    public int getNewToStartMaxSeconds() { return newToStartMaxSeconds; }

    public int getStartToReadyMaxSeconds() { return startToReadyMaxSeconds; }

    public int getReadyToPickupMaxSeconds() { return readyToPickupMaxSeconds; }
}
