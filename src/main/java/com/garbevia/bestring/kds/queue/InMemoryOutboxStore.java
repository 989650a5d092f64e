package com.garbevia.bestring.kds.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * An outbox that lives only as long as the process.
 */
public class InMemoryOutboxStore implements OutboxStore {

    private final List<PendingWrite> writes = new ArrayList<>();

    @Override
    public synchronized void enqueue(PendingWrite write) {
        writes.add(write);
    }

    @Override
    public synchronized int size() {
        return writes.size();
    }

    @Override
    public synchronized List<PendingWrite> peekAll() {
        return new ArrayList<>(writes);
    }

    @Override
    public synchronized void removeFirst() {
        if (!writes.isEmpty()) writes.remove(0);
    }

    @Override
    public synchronized void recordAttemptOnFirst() {
        if (writes.isEmpty()) return;
        PendingWrite w = writes.get(0);
        // PendingWrite is immutable, so the head is replaced by a copy with one more attempt.
        writes.set(0, new PendingWrite(w.getOrderId(), w.getToStatus(), w.getUserId(),
                w.getQueuedAtMs(), w.getAttempts() + 1));
    }
}
