/*
 * Checks the telemetry building blocks one at a time: SqliteTelemetryStore ordering and id
 * allocation across a reopen, the bounded InMemoryTelemetryStore, TelemetryGate filtering inside
 * EventLogger, the heartbeat interval, and TelemetryDrain batching, failure handling and its isDue
 * and backoffMs schedule. Most tests use the in-memory store to read back exactly what the logger
 * wrote. The ids and actions helpers reduce peeked events to one list, so order is checked in a
 * single assertion.
 */
package com.garbevia.bestring.kds.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store, gate, heartbeat and drain rules the telemetry pipeline rests on. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryRulesTest {

    private static List<Long> ids(List<TelemetryEvent> events) {
        List<Long> out = new ArrayList<Long>();
        for (TelemetryEvent e : events) {
            out.add(e.getId());
        }
        return out;
    }

    private static List<EventAction> actions(List<TelemetryEvent> events) {
        List<EventAction> out = new ArrayList<EventAction>();
        for (TelemetryEvent e : events) {
            out.add(e.getAction());
        }
        return out;
    }

    @Test
    public void sqliteStorePeeksInIdOrderAcrossRestartAndNeverReusesIds() {
        SqliteTelemetryStore first = new SqliteTelemetryStore(RuntimeEnvironment.getApplication());
        // The third detail holds a single quote, which SQL treats as a delimiter, and the second
        // has no detail at all.
        first.add(EventAction.ORDER_STARTED, 100L, "{\"orderId\":\"a\"}");
        first.add(EventAction.ORDER_READY, 200L, null);
        first.add(EventAction.ORDER_VOIDED, 300L, "{\"orderId\":\"it's\"}");
        // Closed before the reopen, so the second instance reads what this one wrote.
        first.close();

        // A restart opens the same file.
        SqliteTelemetryStore store = new SqliteTelemetryStore(RuntimeEnvironment.getApplication());
        assertEquals(3, store.size());
        List<TelemetryEvent> two = store.peek(2);
        assertEquals(Arrays.asList(EventAction.ORDER_STARTED, EventAction.ORDER_READY), actions(two));
        assertTrue(two.get(0).getId() < two.get(1).getId());
        assertEquals(200L, two.get(1).getOccurredAtMs());
        assertEquals(null, two.get(1).getDetailJson());

        // deleteUpTo includes the given id, so deleting up to the second event removes both of the
        // first two.
        store.deleteUpTo(two.get(1).getId());
        List<TelemetryEvent> left = store.peek(50);
        assertEquals(Arrays.asList(EventAction.ORDER_VOIDED), actions(left));
        assertEquals("{\"orderId\":\"it's\"}", left.get(0).getDetailJson());

        // Emptied, the next event still gets a higher id, so a late deleteUpTo of a shipped batch
        // cannot remove it.
        long lastId = left.get(0).getId();
        store.deleteUpTo(lastId);
        store.add(EventAction.HELP_REQUESTED, 400L, null);
        store.deleteUpTo(lastId);
        assertEquals(1, store.size());
        assertTrue(store.peek(1).get(0).getId() > lastId);
        store.close();
    }

    @Test
    public void inMemoryStoreDropsTheOldestAtCapacity() {
        // Capacity 3: five adds with ids 1 to 5 evict the two oldest, keeping 3, 4 and 5.
        InMemoryTelemetryStore store = new InMemoryTelemetryStore(3);
        for (int i = 1; i <= 5; i++) {
            store.add(EventAction.ORDER_STARTED, i, null);
        }
        assertEquals(3, store.size());
        assertEquals(Arrays.asList(3L, 4L, 5L), ids(store.peek(10)));
        // Deleting up to 4 removes ids 3 and 4 and leaves 5.
        store.deleteUpTo(4L);
        assertEquals(Arrays.asList(5L), ids(store.peek(10)));
    }

    @Test
    public void gateKeepsOnlyLayerChangesAndFailedProbesUnlessVerbose() throws Exception {
        InMemoryTelemetryStore store = new InMemoryTelemetryStore(100);
        // The quiet gate keeps the first WIFI GREEN, drops its repeat, keeps CLOUD GREEN as a
        // different layer, keeps WIFI RED as a change, drops the successful probe, keeps the
        // failed one and keeps ORDER_STARTED: five events.
        EventLogger quiet = new EventLogger(store, new TelemetryGate(false));
        quiet.logLayerState(Indicator.WIFI, State.GREEN, "ok", 1L);
        quiet.logLayerState(Indicator.WIFI, State.GREEN, "still ok", 2L);
        quiet.logLayerState(Indicator.CLOUD, State.GREEN, "ok", 2L);
        quiet.logLayerState(Indicator.WIFI, State.RED, "lost \"kitchen\"", 3L);
        quiet.logProbe(true, "127.0.0.1:8765", true, 12L, 4L);
        // This probe differs from the first in both flags; its stored detail reads kind "dns" and
        // success false.
        quiet.logProbe(false, "vendor.example", false, 0L, 5L);
        quiet.log(EventAction.ORDER_STARTED, 6L, null);

        List<TelemetryEvent> kept = store.peek(100);
        assertEquals(Arrays.asList(EventAction.LAYER_STATE, EventAction.LAYER_STATE,
                EventAction.LAYER_STATE, EventAction.PROBE, EventAction.ORDER_STARTED), actions(kept));
        // Index 2 is the WIFI RED event, whose reason keeps its escaped quotes.
        JSONObject red = new JSONObject(kept.get(2).getDetailJson());
        assertEquals("WIFI", red.getString("layer"));
        assertEquals("RED", red.getString("state"));
        assertEquals("lost \"kitchen\"", red.getString("reason"));
        JSONObject probe = new JSONObject(kept.get(3).getDetailJson());
        assertEquals("dns", probe.getString("kind"));
        assertEquals(false, probe.getBoolean("success"));

        InMemoryTelemetryStore all = new InMemoryTelemetryStore(100);
        EventLogger verbose = new EventLogger(all, new TelemetryGate(true));
        verbose.logLayerState(Indicator.WIFI, State.GREEN, "ok", 1L);
        verbose.logLayerState(Indicator.WIFI, State.GREEN, "ok", 2L);
        verbose.logProbe(true, "127.0.0.1:8765", true, 12L, 3L);
        // Verbose keeps all three, including the repeated GREEN and the successful probe.
        assertEquals(3, all.size());
    }

    @Test
    public void heartbeatSummarisesTheTableOncePerInterval() throws Exception {
        // A fixed clock value keeps the interval arithmetic exact.
        long now = 1_700_000_000_000L;
        IndicatorStatusTable table = new IndicatorStatusTable();
        table.record(Indicator.WIFI, State.GREEN, "Wi-Fi strong", now, false);
        table.record(Indicator.LOCAL_NETWORK, State.GREEN, "gateway answers", now, false);
        table.record(Indicator.INTERNET, State.YELLOW, "slow", now, false);
        table.record(Indicator.CLOUD, State.RED, "server down", now, false);
        InMemoryTelemetryStore store = new InMemoryTelemetryStore(100);
        EventLogger logger = new EventLogger(store, new TelemetryGate(false));

        logger.logHeartbeatIfDue(table, now);
        // One millisecond short of the interval is not due, so the count stays at 1.
        logger.logHeartbeatIfDue(table, now + EventLogger.HEARTBEAT_INTERVAL_MS - 1);
        assertEquals(1, store.size());
        JSONObject beat = new JSONObject(store.peek(1).get(0).getDetailJson());
        assertEquals(EventAction.HEARTBEAT, store.peek(1).get(0).getAction());
        // Worst is RED, from CLOUD, ranked above the YELLOW and the two GREENs.
        assertEquals("RED", beat.getString("worst"));
        assertEquals("YELLOW", beat.getJSONObject("INTERNET").getString("state"));
        assertEquals("server down", beat.getJSONObject("CLOUD").getString("reason"));

        // Exactly one interval later is due, so the boundary counts as elapsed.
        logger.logHeartbeatIfDue(table, now + EventLogger.HEARTBEAT_INTERVAL_MS);
        assertEquals(2, store.size());
    }

    @Test
    public void drainTrimsBatchesToTheBudgetAndKeepsWhatFailed() {
        InMemoryTelemetryStore store = new InMemoryTelemetryStore(100);
        // Each detail is 2000 characters, so only two events fit one batch.
        char[] big = new char[2000];
        Arrays.fill(big, 'x');
        for (int i = 0; i < 3; i++) {
            store.add(EventAction.HELP_REQUESTED, i, new String(big));
        }
        final List<Integer> sizes = new ArrayList<Integer>();
        int shipped = new TelemetryDrain(store, new TelemetryDrain.Shipper() {
            @Override
            public void ship(List<TelemetryEvent> batch) throws IOException {
                sizes.add(batch.size());
                // The second call fails: batch one (ids 1 and 2) has shipped and been deleted,
                // batch two (id 3) throws, and no third call follows.
                if (sizes.size() == 2) {
                    throw new IOException("server gone");
                }
            }
        }).drain();
        // 2 events fit the 6 KB estimate; the failed second batch stays for the next drain.
        assertEquals(Arrays.asList(2, 1), sizes);
        assertEquals(2, shipped);
        assertEquals(Arrays.asList(3L), ids(store.peek(10)));
    }

    @Test
    public void drainIsDueOnAFullBatchOrTheIntervalAndBacksOffAfterFailures() {
        // One minute in milliseconds.
        long min = 60_000L;
        // With no failures, an empty store is never due; 49 events at 4 minutes wait, 50 events
        // are due at 0, and one event is due at 5 minutes.
        assertEquals(false, TelemetryDrain.isDue(0, 60 * min, 0));
        assertEquals(false, TelemetryDrain.isDue(49, 4 * min, 0));
        assertEquals(true, TelemetryDrain.isDue(50, 0L, 0));
        assertEquals(true, TelemetryDrain.isDue(1, 5 * min, 0));
        // After failures even a full batch waits out the backoff.
        assertEquals(false, TelemetryDrain.isDue(500, 9 * min, 2));
        // The two-failure backoff is 10 minutes, so 9 minutes waits even for 500 events and 10
        // minutes is due.
        assertEquals(true, TelemetryDrain.isDue(1, 10 * min, 2));
        // Backoff doubles from 5 minutes and caps at 30: 5, 10, 20, then 30 where doubling would
        // give 40, and still 30 for Integer.MAX_VALUE.
        assertEquals(Arrays.asList(5 * min, 10 * min, 20 * min, 30 * min, 30 * min),
                Arrays.asList(TelemetryDrain.backoffMs(1), TelemetryDrain.backoffMs(2),
                        TelemetryDrain.backoffMs(3), TelemetryDrain.backoffMs(4),
                        TelemetryDrain.backoffMs(Integer.MAX_VALUE)));
    }
}
