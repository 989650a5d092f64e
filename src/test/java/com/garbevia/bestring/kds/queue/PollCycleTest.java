/*
 * Tests PollCycle. Each runOnce first flushes the writes queued in StateTapHandler, then lets
 * QueuePoller fetch into QueueStore. FakeServer builds its fetch from the stages map, so a write
 * sent earlier in the same cycle already shows in what comes back. The changed counter is bumped
 * on every onQueueChanged, and the confirmed counter only when the cycle's Runnable runs, which
 * tells a successful fetch from a failed one.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** J2: each poll flushes the queued taps, then fetches the queue into the store the board draws. */
@RunWith(RobolectricTestRunner.class)
public class PollCycleTest {

    /** Holds each order's stage; answers writes and fetches, and logs both in the order they came. */
    static final class FakeServer implements StateTapHandler.WriteSender, QueuePoller.QueueFetcher {
        /**
         * A LinkedHashMap, so fetch returns orders in insertion order with placed times 1000, 1001
         * and so on.
         */
        final Map<String, Integer> stages = new LinkedHashMap<>();
        final List<String> calls = new ArrayList<>();
        boolean down;

        @Override
        public void send(PendingWrite write) throws IOException {
            if (down) throw new IOException("connection refused");
            calls.add("write " + write.getOrderId() + ">" + write.getToStatus());
            stages.put(write.getOrderId(), write.getToStatus());
        }

        @Override
        public List<QueueOrder> fetch() throws IOException {
            if (down) throw new IOException("connection refused");
            calls.add("fetch");
            List<QueueOrder> open = new ArrayList<>();
            long placed = 1_000L;
            for (Map.Entry<String, Integer> e : stages.entrySet()) {
                open.add(new QueueOrder(e.getKey(), "C" + e.getKey(), "", e.getValue(), placed++));
            }
            return open;
        }
    }

    /**
     * Arrays so the anonymous listener and Runnable can update them; each test instance gets its
     * own pair.
     */
    private final int[] changed = {0};
    private final int[] confirmed = {0};

    /**
     * Adapts taps to PollCycle.Outbox; the Runnable passed last is counted as a network
     * confirmation.
     */
    private PollCycle cycle(FakeServer server, QueueStore store, final StateTapHandler taps) {
        QueuePoller poller = new QueuePoller(server, store, new QueuePoller.Listener() {
            @Override
            public void onQueueChanged() {
                changed[0]++;
            }
        });
        return new PollCycle(poller, new PollCycle.Outbox() {
            @Override
            public int pendingCount() {
                return taps.pendingCount();
            }

            @Override
            public void flush() {
                taps.flush();
            }
        }, new Runnable() {
            @Override
            public void run() {
                confirmed[0]++;
            }
        });
    }

    @Test
    public void aCycleSendsQueuedTapsBeforeItFetchesAndFillsTheStore() {
        FakeServer server = new FakeServer();
        server.stages.put("a", QueueOrder.PLACED);
        server.stages.put("b", QueueOrder.PLACED);
        QueueStore store = new QueueStore();
        // This constructor takes no outbox store or logger.
        StateTapHandler taps = new StateTapHandler(store, server, new StateTapHandler.Listener() {
            @Override
            public void onLocalChange() {
            }
        });
        PollCycle cycle = cycle(server, store, taps);

        // runOnce reports a successful fetch by returning true.
        assertTrue(cycle.runOnce(10_000L));
        assertEquals(2, store.getOrders().size());
        assertEquals(QueueStore.Freshness.FETCHED, store.getFreshness());

        // A tap made while the server is away stays on the board through the failed cycle.
        server.down = true;
        taps.tap(store.find("b"), 7L, 20_000L);
        // The fetch fails and runOnce returns false, but the local PREPARING stage from the tap
        // stays on the board.
        assertFalse(cycle.runOnce(30_000L));
        assertEquals(QueueOrder.PREPARING, store.find("b").getFulfillmentStatus());
        // The age still counts from the last good fetch at 10_000: 30_000 - 10_000 = 20_000. A
        // failed cycle does not refresh it.
        assertEquals(20_000L, store.getAgeMs(30_000L));

        // Back up: the write goes before the fetch, so the fetch already carries it.
        server.down = false;
        // Clears the log so that only this cycle's calls are compared.
        server.calls.clear();
        assertTrue(cycle.runOnce(40_000L));
        assertEquals(Arrays.asList("write b>1", "fetch"), server.calls);
        assertEquals(QueueOrder.PREPARING, store.find("b").getFulfillmentStatus());
        assertEquals(0, taps.pendingCount());
        // A good fetch at 40_000 resets the age to 0 at that instant.
        assertEquals(0L, store.getAgeMs(40_000L));
        // Every poll redraws the board; only good fetches confirm the network.
        assertEquals(3, changed[0]);
        assertEquals(2, confirmed[0]);
    }
}
