package com.garbevia.bestring.kds.queue;

import java.util.List;

/**
 * The queue of stage writes not yet accepted by the server, oldest first. Only the head is ever sent,
 * counted or removed, so the writes leave in tap order.
 */
public interface OutboxStore {

    /** Adds a write at the tail. */
    void enqueue(PendingWrite write);

    int size();

    /** Every queued write, oldest first, with its attempts. */
    List<PendingWrite> peekAll();

    /** Drops the oldest write; nothing happens on an empty outbox. */
    void removeFirst();

    /** Counts one more send attempt on the oldest write. */
    void recordAttemptOnFirst();
}
