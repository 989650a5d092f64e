package com.garbevia.bestring.kds.queue;

/**
 * One stage write waiting in the outbox: which order, to which stage, by whom, when it was tapped
 * and how many sends have been tried.
 *
 * <p>Plain data, no Android imports, so it is testable off-device.</p>
 */
public class PendingWrite {

    /**
     * Sends tried before the write is dropped. A flush tries the head once and polls come every
     * 20 s, so this is a few minutes of a server that cannot be reached.
     */
    public static final int MAX_ATTEMPTS = 10;

    private final String orderId;
    private final int toStatus;
    private final long userId;
    private final long queuedAtMs;
    /** Sends tried so far; the outbox counts them, so a write read back from disk keeps its count. */
    private final int attempts;

    /** A new write, not tried yet. */
    public PendingWrite(String orderId, int toStatus, long userId, long queuedAtMs) {
        this(orderId, toStatus, userId, queuedAtMs, 0);
    }

    /** A write as an outbox holds it, with the sends already tried. */
    PendingWrite(String orderId, int toStatus, long userId, long queuedAtMs, int attempts) {
        this.orderId = orderId;
        this.toStatus = toStatus;
        this.userId = userId;
        this.queuedAtMs = queuedAtMs;
        this.attempts = attempts;
    }

    public String getOrderId() { return orderId; }

    public int getToStatus() { return toStatus; }

    public long getUserId() { return userId; }

    public long getQueuedAtMs() { return queuedAtMs; }

    public int getAttempts() { return attempts; }

    /** Whether another send may be tried; false once {@link #MAX_ATTEMPTS} have been used. */
    public boolean shouldRetry() {
        return attempts < MAX_ATTEMPTS;
    }
}
