/*
 * Tests the write outbox in two layers. SqliteOutboxStore must keep the order of queued writes,
 * their fields and their attempt counts across a close and reopen. StateTapHandler retries only
 * the head write; once the head has used PendingWrite.MAX_ATTEMPTS, the next flush drops it
 * without sending, logs WRITE_ABANDONED, and sends the write behind it. FakeServer records what it
 * accepted and throws IOException while down.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J3: taps go through the SQLite outbox in tap order, are retried, and are dropped after the retries. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {

    /** A server that can be switched off, recording what it accepted as "orderId>stage". */
    static final class FakeServer implements StateTapHandler.WriteSender {
        /**
         * Accepted writes, in arrival order, as "orderId>stage".
         */
        final List<String> accepted = new ArrayList<>();
        /**
         * While true, every send throws, which counts as a failed attempt.
         */
        boolean down;

        @Override
        public void send(PendingWrite write) throws IOException {
            if (down) throw new IOException("connection refused");
            accepted.add(write.getOrderId() + ">" + write.getToStatus());
        }
    }

    /**
     * Seeds a store with one PLACED order per id, pickup code "C"+id and guest "Guest "+id. Placed
     * times are 1000, 1001 and so on, and the store is marked as fetched at 5000.
     */
    static QueueStore storeWith(String... orderIds) {
        QueueStore store = new QueueStore();
        List<QueueOrder> orders = new ArrayList<>();
        long placed = 1_000L;
        for (String id : orderIds) {
            orders.add(new QueueOrder(id, "C" + id, "Guest " + id, QueueOrder.PLACED, placed++));
        }
        store.onFetched(orders, 5_000L);
        return store;
    }

    /**
     * A listener that ignores local changes; these tests check the outbox, not redraws.
     */
    private static StateTapHandler.Listener quiet() {
        return new StateTapHandler.Listener() {
            @Override
            public void onLocalChange() {
            }
        };
    }

    @Test
    public void sqliteOutboxKeepsOrderAndAttemptsAcrossRestart() {
        SqliteOutboxStore first = new SqliteOutboxStore(RuntimeEnvironment.getApplication());
        // PendingWrite arguments are order id, target stage, user id and queued time, as the
        // getters below confirm.
        first.enqueue(new PendingWrite("x", 1, 3L, 100L));
        first.enqueue(new PendingWrite("y", 2, 4L, 200L));
        first.enqueue(new PendingWrite("x", 2, 3L, 300L));
        // Attempts are recorded on the head row only: "x>1" ends with 2 and the rows behind it
        // keep 0.
        first.recordAttemptOnFirst();
        first.recordAttemptOnFirst();
        first.close();

        SqliteOutboxStore reopened = new SqliteOutboxStore(RuntimeEnvironment.getApplication());
        List<PendingWrite> all = reopened.peekAll();
        // A new store on the same application reads the rows the closed store left behind, still
        // in enqueue order.
        assertEquals(3, reopened.size());
        assertEquals("x", all.get(0).getOrderId());
        assertEquals(2, all.get(0).getAttempts());
        assertEquals(0, all.get(1).getAttempts());
        assertEquals(200L, all.get(1).getQueuedAtMs());
        assertEquals(4L, all.get(1).getUserId());

        // Removing the head leaves the rest in order; a later enqueue goes behind them.
        reopened.removeFirst();
        reopened.enqueue(new PendingWrite("z", 1, 5L, 400L));
        List<String> order = new ArrayList<>();
        for (PendingWrite w : reopened.peekAll()) order.add(w.getOrderId() + ">" + w.getToStatus());
        assertEquals(Arrays.asList("y>2", "x>2", "z>1"), order);
    }

    @Test
    public void aWriteOutOfRetriesIsDroppedLoggedAndTheNextOneGoesOut() {
        QueueStore store = storeWith("a", "b");
        FakeServer server = new FakeServer();
        server.down = true;
        InMemoryTelemetryStore events = new InMemoryTelemetryStore(64);
        StateTapHandler taps = new StateTapHandler(store, server, quiet(), new InMemoryOutboxStore(),
                new EventLogger(events, new TelemetryGate(false)));
        // Server down: each tap drains inline and the failing send counts against the head.
        taps.tap(store.find("a"), 7L, 10_000L);     // one attempt, inline drain
        // The second tap's drain also tries "a", not "b", so "a" has 2 attempts and "b" has none.
        taps.tap(store.find("b"), 7L, 11_000L);     // the head takes this attempt too

        // Starts at 2 to account for the two drains above, so for MAX_ATTEMPTS of N the loop runs
        // N-2 more times and leaves the head at exactly N.
        for (int i = 2; i < PendingWrite.MAX_ATTEMPTS; i++) taps.flush();
        assertEquals(PendingWrite.MAX_ATTEMPTS, taps.pending().get(0).getAttempts());
        // "b" has never been tried, because a failing head stops each flush.
        assertEquals(0, taps.pending().get(1).getAttempts());
        assertEquals(2, taps.pendingCount());

        // Out of retries: the head goes without another send, the one behind it is sent.
        server.down = false;
        // With the head out of attempts, this flush drops "a" unsent and sends "b", which the up
        // server accepts.
        taps.flush();
        assertEquals(Arrays.asList("b>1"), server.accepted);
        assertEquals(0, taps.pendingCount());
        boolean abandoned = false;
        for (com.garbevia.bestring.kds.telemetry.TelemetryEvent e : events.peek(64)) {
            // Looks for an abandonment event whose JSON detail names order "a" as a quoted string.
            abandoned |= e.getAction() == EventAction.WRITE_ABANDONED
                    && e.getDetailJson().contains("\"a\"");
        }
        assertTrue(abandoned);
    }
}
