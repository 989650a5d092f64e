/*
 * Tests PickupHandler working with StateTapHandler and the static UndoTray. A handover sends the
 * pickup straight away, or queues it behind pending taps, removes the order from the store and
 * adds a tray entry. undoPickup can return the order to ready only while the window is open and
 * after the pickup has reached the server. FakeServer implements both sender interfaces over one
 * stages map and logs every call. Because UndoTray is static, emptyTray clears it after each test.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.telemetry.EventLogger;
import com.garbevia.bestring.kds.telemetry.InMemoryTelemetryStore;
import com.garbevia.bestring.kds.telemetry.TelemetryGate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J5: a handover takes the order to stage 3 after the queued taps, and the tray can walk it back. */
@RunWith(RobolectricTestRunner.class)
public class PickupUndoTest {

    /** Holds each order's stage and the calls it took, and can be switched off. */
    static final class FakeServer implements StateTapHandler.WriteSender, PickupHandler.PickupSender {
        /**
         * The server-side stage for each order, seeded by board() and updated by every successful
         * call.
         */
        final Map<String, Integer> stages = new HashMap<>();
        /**
         * Calls in arrival order; a pickup is logged in the same "orderId>stage" form as a write.
         */
        final List<String> calls = new ArrayList<>();
        boolean down;

        @Override
        public void send(PendingWrite write) throws IOException {
            if (down) throw new IOException("connection refused");
            calls.add(write.getOrderId() + ">" + write.getToStatus());
            stages.put(write.getOrderId(), write.getToStatus());
        }

        @Override
        public void markPickedUp(String orderId, long userId) throws IOException {
            if (down) throw new IOException("connection refused");
            calls.add(orderId + ">3");
            stages.put(orderId, QueueOrder.PICKED_UP);
        }

        @Override
        public void undoPickup(String orderId, long userId) throws IOException {
            if (down) throw new IOException("connection refused");
            calls.add(orderId + " undo");
            stages.put(orderId, QueueOrder.READY_FOR_PICKUP);
        }
    }

    /**
     * JUnit creates a new instance for each test, so these start empty every time; taps and
     * pickups are built in board().
     */
    private final FakeServer server = new FakeServer();
    private final QueueStore store = new QueueStore();
    private StateTapHandler taps;
    private PickupHandler pickups;

    /**
     * Creates orders o0, o1 and so on with pickup codes C0, C1 and so on, and gives each the same
     * stage on the server and in the store. pickups receives taps so that a handover can queue
     * behind taps that have not been sent.
     */
    private void board(int... stages) {
        List<QueueOrder> orders = new ArrayList<>();
        for (int i = 0; i < stages.length; i++) {
            String id = "o" + i;
            server.stages.put(id, stages[i]);
            orders.add(new QueueOrder(id, "C" + i, "Guest", stages[i], 1_000L + i));
        }
        store.onFetched(orders, 5_000L);
        EventLogger logger = new EventLogger(new InMemoryTelemetryStore(64), new TelemetryGate(false));
        taps = new StateTapHandler(store, server, new StateTapHandler.Listener() {
            @Override
            public void onLocalChange() {
            }
        }, new InMemoryOutboxStore(), logger);
        pickups = new PickupHandler(store, server, logger, taps);
    }

    /**
     * The tray is static; without this, entries from one test would show up in the next.
     */
    @After
    public void emptyTray() {
        UndoTray.clear();
    }

    @Test
    public void aHandoverLeavesTheBoardAndUndoBringsItBackAtReady() {
        board(QueueOrder.READY_FOR_PICKUP, QueueOrder.PLACED);
        // A one-element array so the anonymous listener can increment it.
        final int[] trayChanges = {0};
        UndoTray.setListener(new UndoTray.Listener() {
            @Override
            public void onTrayChanged() {
                trayChanges[0]++;
            }
        });

        // The server is up, so the pickup is sent at once, and the store keeps only o1.
        pickups.markPickedUp(store.find("o0"), 7L, 10_000L);
        assertEquals(Integer.valueOf(QueueOrder.PICKED_UP), server.stages.get("o0"));
        assertEquals(1, store.getOrders().size());
        List<UndoTray.Entry> tray = UndoTray.entries(10_000L);
        assertEquals(1, tray.size());
        assertEquals("C0", tray.get(0).getPickupCode());
        // The pickup happened at 10_000, so the full window shows 60 seconds. At 69_500 only 500
        // ms remain, which is shown as 1 second, so partial seconds round up.
        assertEquals(60, tray.get(0).secondsLeft(10_000L));
        assertEquals(1, tray.get(0).secondsLeft(69_500L));

        // A poll in between drops the picked-up order from the live set; undo still restores it.
        store.onFetched(Arrays.asList(store.find("o1")), 20_000L);
        assertEquals(UndoTray.Outcome.UNDONE, pickups.undoPickup("o0", 8L, 30_000L));
        assertEquals(Integer.valueOf(QueueOrder.READY_FOR_PICKUP), server.stages.get("o0"));
        assertEquals(QueueOrder.READY_FOR_PICKUP, store.find("o0").getFulfillmentStatus());
        assertEquals(2, store.getOrders().size());
        assertTrue(UndoTray.entries(30_000L).isEmpty());
        // The listener fired once when the entry was added and once when the undo removed it.
        assertEquals(2, trayChanges[0]);
        UndoTray.setListener(null);

        // A second tap on the same row finds nothing left to undo.
        assertEquals(UndoTray.Outcome.NOTHING, pickups.undoPickup("o0", 8L, 31_000L));
    }

    @Test
    public void aHandoverBehindQueuedTapsWaitsForThemAndCannotBeUndoneBeforeItArrives() {
        // With the server down, the tap to ready is queued, and the handover has to queue behind
        // it.
        board(QueueOrder.PREPARING);
        server.down = true;
        taps.tap(store.find("o0"), 7L, 9_000L);            // to ready, queued
        pickups.markPickedUp(store.find("o0"), 7L, 10_000L);
        // The order leaves the board at once, even though both of its writes are still pending.
        assertTrue(store.getOrders().isEmpty());
        assertEquals(2, taps.pendingCount());

        // Its stage 3 has not reached the server, so an undo now says so and keeps the row.
        server.down = false;
        // The pickup is still in the outbox, so the undo returns UNREACHABLE, makes no call even
        // with the server up, and keeps the tray entry.
        assertEquals(UndoTray.Outcome.UNREACHABLE, pickups.undoPickup("o0", 7L, 11_000L));
        assertEquals(1, UndoTray.entries(11_000L).size());
        assertTrue(server.calls.isEmpty());

        // The flush sends the writes in the order they were tapped: the tap first, then the
        // pickup.
        taps.flush();
        assertEquals(Arrays.asList("o0>2", "o0>3"), server.calls);

        // Past the window the handover stands, and the row leaves the tray.
        assertEquals(UndoTray.Outcome.TOO_LATE, pickups.undoPickup("o0", 7L, 10_000L + UndoTray.WINDOW_MS));
        assertEquals(Integer.valueOf(QueueOrder.PICKED_UP), server.stages.get("o0"));
        assertTrue(store.getOrders().isEmpty());
        // Checked at the original pickup time, the tray is still empty, so the entry was removed
        // and did not merely expire.
        assertTrue(UndoTray.entries(10_000L).isEmpty());
    }

    @Test
    public void aStraightSendThatFailsIsQueuedAndAnUnreachableUndoKeepsTheRow() {
        board(QueueOrder.READY_FOR_PICKUP);
        server.down = true;
        // The direct send fails, so the pickup falls back to the outbox as a single write.
        pickups.markPickedUp(store.find("o0"), 7L, 10_000L);
        assertEquals(1, taps.pendingCount());
        server.down = false;
        taps.flush();
        assertEquals(Arrays.asList("o0>3"), server.calls);

        server.down = true;
        // The pickup has arrived, but the undo call itself fails; the order stays off the board
        // and the row stays in the tray.
        assertEquals(UndoTray.Outcome.UNREACHABLE, pickups.undoPickup("o0", 7L, 20_000L));
        assertTrue(store.getOrders().isEmpty());
        assertEquals(1, UndoTray.entries(20_000L).size());

        // Clearing the tray on sign-out leaves nothing to undo.
        UndoTray.clear();
        server.down = false;
        assertEquals(UndoTray.Outcome.NOTHING, pickups.undoPickup("o0", 7L, 21_000L));
    }
}
