package com.garbevia.bestring.kds.queue;

import java.io.IOException;
import java.util.List;

/**
 * One fetch of the open queue into the store the board draws from.
 *
 * <p>No Android imports: the fetch and the listener are interfaces, so tests pass their own.</p>
 */
public class QueuePoller {

    private final QueueFetcher fetcher;
    private final QueueStore store;
    private final Listener listener;

    public QueuePoller(QueueFetcher fetcher, QueueStore store, Listener listener) {
        this.fetcher = fetcher;
        this.store = store;
        this.listener = listener;
    }

    /**
     * Fetches the queue. A good answer replaces the live set; a failed one leaves the store as it was
     * and lets its age tell the board it is stale. The listener hears about both.
     *
     * @return whether the fetch succeeded
     */
    public boolean poll(long nowMs) {
        boolean fetched;
        try {
            store.onFetched(fetcher.fetch(), nowMs);
            fetched = true;
        } catch (IOException e) {
            store.onFetchFailed();
            fetched = false;
        }
        listener.onQueueChanged();
        return fetched;
    }

    /** Reads the open orders from the server. */
    public interface QueueFetcher {
        List<QueueOrder> fetch() throws IOException;
    }

    /** Told after every poll, good or failed, so the board redraws. */
    public interface Listener {
        void onQueueChanged();
    }
}
