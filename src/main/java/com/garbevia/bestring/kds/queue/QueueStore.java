package com.garbevia.bestring.kds.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The KDS's own record of fetched order states — what the queue screen renders.
 *
 * <p>This class is plain data with no Android imports, so its rules are testable on a desktop JVM.</p>
 */
public class QueueStore {

    /** How long without a successful fetch before the screen is considered stale. */
    public static final long STALE_THRESHOLD_MS = 180_000L;

    /**
     * Staleness is not stored here; isStale derives it from the fetch time.
     */
    public enum Freshness {
        /** Nothing has ever been fetched. */
        NEVER_FETCHED,
        /** At least one successful fetch. */
        FETCHED
    }

    /** Current queue, sorted by {@code placedAtMs} ascending. */
    private final List<QueueOrder> orders = new ArrayList<>();

    /** Recently completed orders, kept separate from {@link #orders}. */
    private final List<QueueOrder> recent = new ArrayList<>();

    /** Whether anything has ever been fetched. */
    private Freshness freshness = Freshness.NEVER_FETCHED;

    /** Wall-clock ms of the last successful fetch; 0 when {@link Freshness#NEVER_FETCHED}. */
    private long lastSuccessfulFetchMs = 0;

    /** Drops everything. */
    public synchronized void clear() {
        orders.clear();
        recent.clear();
        freshness = Freshness.NEVER_FETCHED;
        lastSuccessfulFetchMs = 0;
    }

    /**
     * Rehydrates a previously saved queue, keeping its original fetch time so its age stays honest.
     * No-op on an empty snapshot or a non-positive fetch time.
     */
    public synchronized void restore(List<QueueOrder> restored, long lastFetchedAtMs) {
        // An empty snapshot leaves the store NEVER_FETCHED, so the screen still shows that nothing
        // was ever fetched. The recent set is untouched.
        if (restored == null || restored.isEmpty() || lastFetchedAtMs <= 0) return;
        orders.clear();
        orders.addAll(restored);
        // Collections.sort is stable, so orders with equal placedAtMs keep their input order.
        Collections.sort(orders, Comparator.comparingLong(QueueOrder::getPlacedAtMs));
        freshness = Freshness.FETCHED;
        lastSuccessfulFetchMs = lastFetchedAtMs;
    }

    /**
     * Applies a successful fetch: the live set becomes exactly what the server returned.
     */
    public synchronized void onFetched(List<QueueOrder> fetched, long nowMs) {
        // A null list empties the live set and still counts as a successful fetch.
        orders.clear();
        if (fetched != null) {
            orders.addAll(fetched);
        }
        Collections.sort(orders, Comparator.comparingLong(QueueOrder::getPlacedAtMs));
        freshness = Freshness.FETCHED;
        lastSuccessfulFetchMs = nowMs;
    }

    /**
     * Records a failed fetch. Existing orders are retained; staleness follows from the age of the
     * last successful fetch.
     */
    public synchronized void onFetchFailed() {
    }

    /**
     * Optimistically moves an order forward to {@code fulfillmentStatus}.
     *
     * @param orderId the order id
     * @param fulfillmentStatus the target status
     * @return true if a row was patched
     */
    public synchronized boolean applyLocalStatus(String orderId, int fulfillmentStatus) {
        for (int i = 0; i < orders.size(); i++) {
            QueueOrder o = orders.get(i);
            if (!o.getOrderId().equals(orderId)) continue;
            // Ratchet: the status never moves backwards here.
            if (fulfillmentStatus <= o.getFulfillmentStatus()) return false;
            // The row is rebuilt because QueueOrder's status is final, carrying items and
            // destination over.
            orders.set(i, new QueueOrder(o.getOrderId(), o.getPickupCode(), o.getGuestName(),
                    fulfillmentStatus, o.getPlacedAtMs())
                    .withItems(o.getItems())
                    .withDestination(o.getDestinationName()));
            return true;
        }
        return false;
    }

    /**
     * Whether every live order has a non-empty destination; false for an empty queue.
     */
    public synchronized boolean everyOpenOrderIsDelivered() {
        // An empty queue answers false, so "all delivered" never holds vacuously.
        if (orders.isEmpty()) return false;
        for (QueueOrder order : orders) {
            String where = order.getDestinationName();
            if (where == null || where.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Sets an order's status to {@code restoredStatus} even if that moves it backwards, as the undo of
     * {@link #applyLocalStatus}. Items and destination are kept.
     */
    public synchronized boolean applyLocalStatusBackwards(String orderId, int restoredStatus) {
        for (int i = 0; i < orders.size(); i++) {
            QueueOrder o = orders.get(i);
            if (!o.getOrderId().equals(orderId)) continue;
            orders.set(i, new QueueOrder(o.getOrderId(), o.getPickupCode(), o.getGuestName(),
                    restoredStatus, o.getPlacedAtMs())
                    .withItems(o.getItems())
                    .withDestination(o.getDestinationName()));
            return true;
        }
        return false;
    }

    /**
     * Removes an order from the live set.
     *
     * @return true if a row was removed
     */
    public synchronized boolean remove(String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getOrderId().equals(orderId)) {
                orders.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Puts an order back into the live set at {@code status}, replacing any row with the same id,
     * and keeps the set sorted.
     */
    public synchronized void reinstate(QueueOrder order, int status) {
        if (order == null) return;
        // Removing first ensures one id never has two rows in the live set.
        remove(order.getOrderId());
        orders.add(new QueueOrder(order.getOrderId(), order.getPickupCode(), order.getGuestName(),
                status, order.getPlacedAtMs())
                .withItems(order.getItems())
                .withDestination(order.getDestinationName())
                .withTimings(order.getStateSinceMs(), order.getTimings()));
        // The order is appended, so re-sorting restores placedAtMs ascending.
        Collections.sort(orders, Comparator.comparingLong(QueueOrder::getPlacedAtMs));
    }

    /**
     * Replaces the recent set wholesale; null clears it.
     */
    public synchronized void setRecent(List<QueueOrder> fetched) {
        recent.clear();
        if (fetched != null) recent.addAll(fetched);
    }

    /**
     * Replaces the recent row with the same order id by {@code full}, or appends it when none matches.
     */
    public synchronized void replaceRecent(QueueOrder full) {
        if (full == null) return;
        for (int i = 0; i < recent.size(); i++) {
            if (full.getOrderId().equals(recent.get(i).getOrderId())) {
                recent.set(i, full);
                return;
            }
        }
        recent.add(full);
    }

    /** A copy of the recent set. */
    public synchronized List<QueueOrder> getRecent() {
        // A copy lets callers iterate without holding the lock, though the QueueOrder objects are
        // shared.
        return new ArrayList<>(recent);
    }

    /**
     * The order with this id from the live set, else from the recent set; null when in neither.
     */
    public synchronized QueueOrder find(String orderId) {
        if (orderId == null) return null;
        // The live set is searched first, so an id in both sets returns the live row.
        for (QueueOrder order : orders) {
            if (orderId.equals(order.getOrderId())) return order;
        }
        for (QueueOrder order : recent) {
            if (orderId.equals(order.getOrderId())) return order;
        }
        return null;
    }

    /** {@link #getAll()} without orders that are {@link QueueOrder#PICKED_UP}. */
    public synchronized List<QueueOrder> getOrders() {
        List<QueueOrder> open = new ArrayList<>(orders.size());
        for (QueueOrder order : orders) {
            if (order.getFulfillmentStatus() != QueueOrder.PICKED_UP) {
                open.add(order);
            }
        }
        return open;
    }

    /** The live set unfiltered. */
    public synchronized List<QueueOrder> getAll() {
        return new ArrayList<>(orders);
    }

    public synchronized Freshness getFreshness() {
        return freshness;
    }

    /**
     * Milliseconds since the last successful fetch, or -1 for {@link Freshness#NEVER_FETCHED}.
     */
    public synchronized long getAgeMs(long nowMs) {
        // Negative if the clock is now behind the last fetch.
        return freshness == Freshness.NEVER_FETCHED ? -1 : nowMs - lastSuccessfulFetchMs;
    }

    /**
     * True once the last success is older than {@link #STALE_THRESHOLD_MS}, or when nothing has ever
     * been fetched.
     */
    public synchronized boolean isStale(long nowMs) {
        long age = getAgeMs(nowMs);
        // Any negative age counts as stale, so a clock set back also reads stale. At the 180,000
        // ms threshold itself the queue is still fresh, and one ms later it is stale.
        return age < 0 || age > STALE_THRESHOLD_MS;
    }
}
