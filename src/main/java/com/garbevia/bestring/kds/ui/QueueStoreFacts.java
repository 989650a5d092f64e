package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.station.StationHolder;

/**
 * The KDS's {@link StripPresenter.Facts}, over its {@link QueueStore} and the station's
 * open/close state from {@link StationHolder}.
 */
public final class QueueStoreFacts implements StripPresenter.Facts {

    private final QueueStore store;

    public QueueStoreFacts(QueueStore store) {
        this.store = store;
    }

    @Override
    public boolean isStationOpen() {
        // Open or closed comes from the station holder, not from the store.
        return StationHolder.get().isOpen();
    }

    @Override
    public int openOrderCount() {
        return store.getOrders().size();
    }

    @Override
    public int minutesSinceLastArrival() {
        // -1 is the "no arrival yet" answer for callers of this fact.
        if (store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED) {
            // nothing fetched yet: no arrival to measure from
            return -1;
        }
        // All three time facts read the wall clock at call time, not the adapter's stored instant.
        return AndonWords.minutesSinceLastArrival(store, System.currentTimeMillis());
    }

    @Override
    public long oldestOpenMs() {
        return AndonWords.oldestOpenMs(store, System.currentTimeMillis());
    }

    @Override
    public TimelinessPresenter.Level worstTimeliness() {
        return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
    }
}
