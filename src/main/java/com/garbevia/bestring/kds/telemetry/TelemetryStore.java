package com.garbevia.bestring.kds.telemetry;

import java.util.List;

/**
 * Where events wait until the drain ships them. Implementations are called from several threads
 * (taps, the network cycle, the poll and help drains).
 */
public interface TelemetryStore {

    /** Stores one event under the next id, higher than every id given before. */
    void add(EventAction action, long occurredAtMs, String detailJson);

    int size();

    /** Up to max of the oldest events, in id order. */
    List<TelemetryEvent> peek(int max);

    /** Removes every event whose id is at or below id. */
    void deleteUpTo(long id);
}
