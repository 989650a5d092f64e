package com.garbevia.bestring.kds.queue;

/**
 * One guest-messaging record for an order.
 *
 * <p>{@link #kind} is one of {@link #KIND_RECEIVED} / {@link #KIND_READY} / {@link #KIND_CANCELLED};
 * {@link #outcome} is one of the {@code OUTCOME_*} constants.</p>
 *
 * <p>Plain data, no Android imports, so it is testable off-device.</p>
 */
public class GuestMessage {

    public static final int KIND_RECEIVED = 0;
    public static final int KIND_READY = 1;
    public static final int KIND_CANCELLED = 2;

    /** No phone number on file. */
    public static final int OUTCOME_NO_NUMBER = 1;
    /** The message was sent. */
    public static final int OUTCOME_SENT = 0;
    /** No SMS consent, so no message went out. */
    public static final int OUTCOME_NO_CONSENT = 2;
    /** The guest has opted out. */
    public static final int OUTCOME_OPTED_OUT = 3;
    /** Sending failed. */
    public static final int OUTCOME_FAILED = 4;

    private final int kind;
    /**
     * Outcome values do not follow severity: 0 means sent and 1 to 4 are the reasons nothing went
     * out, so compare against the constants rather than by range.
     */
    private final int outcome;
    private final long occurredAtMs;

    /**
     * Neither kind nor outcome is checked, so callers must pass the constants above.
     */
    public GuestMessage(int kind, int outcome, long occurredAtMs) {
        this.kind = kind;
        this.outcome = outcome;
        this.occurredAtMs = occurredAtMs;
    }

    public int getKind() { return kind; }

    public int getOutcome() { return outcome; }

    public long getOccurredAtMs() { return occurredAtMs; }
}
