package com.garbevia.bestring.kds.telemetry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * A bounded buffer that is lost with the process. When full, the oldest event is dropped to make
 * room for the new one.
 */
public final class InMemoryTelemetryStore implements TelemetryStore {

    private final int capacity;
    private final Deque<TelemetryEvent> events = new ArrayDeque<TelemetryEvent>();
    private long nextId = 1L;

    public InMemoryTelemetryStore(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized void add(EventAction action, long occurredAtMs, String detailJson) {
        if (events.size() >= capacity) {
            events.removeFirst();
        }
        events.addLast(new TelemetryEvent(nextId++, action, occurredAtMs, detailJson));
    }

    @Override
    public synchronized int size() {
        return events.size();
    }

    @Override
    public synchronized List<TelemetryEvent> peek(int max) {
        List<TelemetryEvent> out = new ArrayList<TelemetryEvent>();
        Iterator<TelemetryEvent> it = events.iterator();
        while (it.hasNext() && out.size() < max) {
            out.add(it.next());
        }
        return out;
    }

    @Override
    public synchronized void deleteUpTo(long id) {
        // Ids rise from the head, so removal stops at the first newer event.
        while (!events.isEmpty() && events.peekFirst().getId() <= id) {
            events.removeFirst();
        }
    }
}
