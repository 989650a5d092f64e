/*
 * Runs the app's own write path and poll service against the VendorServer that StandInRig starts
 * on port 8765. Taps and pickups go through Writes on its write thread: the helper below posts a
 * task and waits for it, and Writes.drainBlocking waits for the outbox to send. Results are
 * checked three ways: the shared QueueStore, a fresh fetch through rig.api, and the server's
 * request log. Each test gets a new rig, and tearDown stops it and empties the static UndoTray.
 */
package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.ui.StandInRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.VendorServer;

/**
 * The write path and the poll as the app wires them (Writes, QueuePollService), against the stand-in
 * server on 127.0.0.1:8765: the Grill Tent with Dana Ortiz signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class WritesToServerTest {

    /**
     * Set up per test by StandInRig: the application, the shared store and the server.
     */
    private StandInRig rig;
    private Application app;
    private QueueStore store;

    @Before
    public void setUp() throws Exception {
        rig = new StandInRig();
        app = rig.app;
        store = rig.store;
    }

    @After
    public void tearDown() {
        // UndoTray is static, so a pickup left in it would leak into the next test.
        UndoTray.clear();
        rig.stop();
    }

    /** Runs {@code task} on the write thread and waits for it. */
    private static void onWriteThread(final Runnable task) throws InterruptedException {
        // The countDown is in a finally block so that a task that throws still releases the wait.
        final CountDownLatch done = new CountDownLatch(1);
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        // A 30-second limit turns a stuck write thread into a test failure rather than a hang.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /**
     * Looks the order up and taps it on the write thread, as user 9001 at the current time.
     */
    private void tap(final String orderId) throws InterruptedException {
        onWriteThread(new Runnable() {
            @Override
            public void run() {
                Writes.taps(app).tap(store.find(orderId), 9001L, System.currentTimeMillis());
            }
        });
    }

    /** The server's stage for each open order, as "code:stage". */
    private List<String> serverQueue() throws Exception {
        // Reads the server directly through rig.api, independent of what the local store shows.
        List<String> out = new ArrayList<>();
        for (QueueOrder order : rig.api.fetchQueue()) out.add(order.getPickupCode() + ":" + order.getFulfillmentStatus());
        return out;
    }

    /**
     * Keeps only the fulfillment posts from the request log, in the order they were sent.
     */
    private List<String> fulfillmentPosts() {
        List<String> out = new ArrayList<>();
        for (String request : rig.server.requests()) {
            if (request.contains("/fulfillment")) out.add(request);
        }
        return out;
    }

    @Test
    public void tapsReachTheServerInOrderAndWaitOutAStoppedServer() throws Exception {
        tap("10042");       // B3TM new -> cooking
        tap("10041");       // K7QX new -> cooking
        tap("10042");       // B3TM cooking -> ready
        Writes.drainBlocking(app);
        List<String> posts = fulfillmentPosts();
        // Three taps give three posts in tap order, and order 10042 ends two stages on.
        assertEquals(3, posts.size());
        assertTrue(posts.get(0).contains("/10042/") && posts.get(1).contains("/10041/")
                && posts.get(2).contains("/10042/"));
        assertTrue(serverQueue().contains("B3TM:2"));
        assertTrue(serverQueue().contains("K7QX:1"));

        // The server goes away: the tap shows on the board and waits in the outbox.
        rig.stop();
        tap("10043");       // R9WA cooking -> ready
        Writes.drainBlocking(app);
        assertEquals(QueueOrder.READY_FOR_PICKUP, store.find("10043").getFulfillmentStatus());
        assertEquals(1, Writes.pendingCount(app));

        // Back again: the stand-in starts fresh from its data (R9WA cooking, no enrolments), so the
        // tablet enrols again, and the queued tap goes out.
        VendorServer again = VendorServer.start(8765, new File("stubs/data/vendor.json"));
        try {
            // The new server has no enrolments, so the device enrols again under its own device id
            // before the drain.
            rig.api.enrol(501, 3101, 9001, VendorApiHolder.deviceId(app));
            Writes.drainBlocking(app);
            assertEquals(0, Writes.pendingCount(app));
            assertTrue(serverQueue().contains("R9WA:2"));
        } finally {
            // Stopping in finally frees the fixed port even when an assertion fails.
            again.stop();
        }
    }

    @Test
    public void aHandoverLeavesTheBoardAndTheServerAndUndoBringsItBack() throws Exception {
        final QueueOrder ready = store.find("10044");      // H2JD, ready
        onWriteThread(new Runnable() {
            @Override
            public void run() {
                Writes.pickups(app).markPickedUp(ready, 9001L, System.currentTimeMillis());
            }
        });
        // After the handover the board keeps 4 orders and the server no longer lists H2JD.
        assertTrue(store.getOrders().size() == 4 && !serverQueue().toString().contains("H2JD"));
        assertEquals("10044", UndoTray.entries(System.currentTimeMillis()).get(0).getOrderId());

        // Carries the undo's outcome out of the write-thread task.
        final UndoTray.Outcome[] outcome = new UndoTray.Outcome[1];
        onWriteThread(new Runnable() {
            @Override
            public void run() {
                outcome[0] = Writes.pickups(app).undoPickup("10044", 9001L, System.currentTimeMillis());
            }
        });
        assertEquals(UndoTray.Outcome.UNDONE, outcome[0]);
        // The undo put the order back at ready on the server and in the store, so the board has 5
        // orders again.
        assertTrue(serverQueue().contains("H2JD:2"));
        assertEquals(QueueOrder.READY_FOR_PICKUP, store.find("10044").getFulfillmentStatus());
        assertEquals(5, store.getOrders().size());
    }

    @Test
    public void thePollServiceFillsTheBoardAndKeepsASnapshotForTheNextStart() throws Exception {
        // Starts from an empty store, so the 5 orders below can only have come from the service.
        store.clear();
        Robolectric.buildService(QueuePollService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20_000;
        long savedAt = 0;
        // Waits up to 20 s, checking every 50 ms; a fetched time of 0 means no snapshot has been
        // saved yet.
        while (System.currentTimeMillis() < end && savedAt == 0) {
            Thread.sleep(50);
            // try-with-resources closes each QueueSnapshotStore after it has been read.
            try (QueueSnapshotStore snapshots = new QueueSnapshotStore(app)) {
                savedAt = snapshots.loadFetchedAtMs();
            }
        }
        assertTrue(savedAt > 0);
        assertEquals(5, store.getOrders().size());

        // A new store stands in for a restart and is filled only from the saved snapshot.
        QueueStore restarted = new QueueStore();
        try (QueueSnapshotStore snapshots = new QueueSnapshotStore(app)) {
            restarted.restore(snapshots.load(), snapshots.loadFetchedAtMs());
        }
        assertEquals(5, restarted.getOrders().size());
        // At the same moment both stores report the same age, so the snapshot keeps the original
        // fetch time.
        assertEquals(store.getAgeMs(savedAt), restarted.getAgeMs(savedAt));
    }
}
