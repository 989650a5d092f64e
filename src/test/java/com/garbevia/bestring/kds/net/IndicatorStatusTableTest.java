/*
 * Tests how IndicatorStatusTable grades links as readings age. A cycle over unassociated Wi-Fi
 * leaves a RED Wi-Fi reading that turns UNKNOWN once stale, while the layers above keep their
 * not-checked reason; a reading recorded with the last flag true does not age. The tests also rank
 * states with worst() and find the first fresh RED link with firstFailing().
 */
package com.garbevia.bestring.kds.net;

import static com.garbevia.bestring.kds.net.IndicatorStatusTable.STALE_AFTER_MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;

import org.junit.Test;

/** The grading rules every screen reads the network through: ageing, worst, first failing. */
public class IndicatorStatusTableTest {

    /**
     * Wi-Fi is on but not associated, with no address or resolver, so the cycle should grade Wi-Fi
     * RED and stop there.
     */
    private static final NetworkCycle.WifiFacts NO_WIFI = new NetworkCycle.WifiFacts() {
        @Override public boolean isWifiEnabled() { return true; }
        @Override public boolean isAssociated() { return false; }
        @Override public int rssiDbm() { return -127; }
        @Override public boolean hasIpAddress() { return false; }
        @Override public boolean hasGateway() { return false; }
        @Override public boolean isDhcpLeaseValid() { return false; }
        @Override public String dnsServer() { return null; }
    };

    /**
     * Either probe throws, so any DNS or TCP probe above the red Wi-Fi fails the test.
     */
    private static final NetworkCycle.Prober MUST_NOT_PROBE = new NetworkCycle.Prober() {
        @Override public NetworkProbe.Result dns(String host, int timeoutMillis) {
            throw new AssertionError("probed above a red Wi-Fi: " + host);
        }

        @Override public NetworkProbe.Result tcp(String host, int port, int timeoutMillis) {
            throw new AssertionError("probed above a red Wi-Fi: " + host + ":" + port);
        }
    };

    @Test
    public void measuredReadingsAgeToUnknownWhileDecidedOnesHold() {
        IndicatorStatusTable table = new IndicatorStatusTable();
        assertEquals(State.UNKNOWN, table.getDisplayState(Indicator.WIFI, 0L));

        NetworkCycle.run(table, NO_WIFI, MUST_NOT_PROBE, MonitoredHosts.parse("http://127.0.0.1:8765/"), 0L);
        // The reading was recorded at 0 and read at exactly STALE_AFTER_MS, so it is still fresh;
        // it becomes stale only one millisecond later.
        assertEquals(State.RED, table.getDisplayState(Indicator.WIFI, STALE_AFTER_MS));
        assertEquals("Wi-Fi not associated", table.getReason(Indicator.WIFI, STALE_AFTER_MS));
        // The measured Wi-Fi reading ages out and no longer blames anything...
        long later = STALE_AFTER_MS + 1;
        assertEquals(State.UNKNOWN, table.getDisplayState(Indicator.WIFI, later));
        assertNotEquals("Wi-Fi not associated", table.getReason(Indicator.WIFI, later));
        // ...while the layers the cycle decided not to check keep saying why.
        for (Indicator above : new Indicator[]{Indicator.LOCAL_NETWORK, Indicator.INTERNET, Indicator.CLOUD}) {
            // Read at ten times the stale age, the layers above Wi-Fi still give the cycle's
            // not-checked reason, so those readings do not age like the measured one.
            assertEquals(NetworkCycle.NOT_CHECKED, table.getReason(above, 10 * later));
        }

        // The platform's own Wi-Fi loss holds until a cycle replaces it.
        table.record(Indicator.WIFI, State.RED, "Wi-Fi lost (system event)", 0L, true);
        // The true flag makes this reading hold: it was recorded at 0 and is still RED well past
        // the stale age.
        assertEquals(State.RED, table.getDisplayState(Indicator.WIFI, 10 * later));
        table.record(Indicator.WIFI, State.GREEN, "RSSI -50 dBm", 0L, false);
        // A later record without the flag replaces the held reading, and it is stale again one
        // millisecond past STALE_AFTER_MS.
        assertEquals(State.UNKNOWN, table.getDisplayState(Indicator.WIFI, later));
    }

    @Test
    public void worstRanksRedThenUnknownThenYellowThenGreen() {
        IndicatorStatusTable table = new IndicatorStatusTable();
        assertEquals(State.UNKNOWN, table.worst(0L));
        for (Indicator i : Indicator.values()) table.record(i, State.GREEN, "ok", 0L, false);
        assertEquals(State.GREEN, table.worst(0L));

        table.record(Indicator.LOCAL_NETWORK, State.YELLOW, "slow", 0L, false);
        assertEquals(State.YELLOW, table.worst(0L));
        // An unknown link outranks a slow one: the screen can't vouch for what it shows.
        table.record(Indicator.CLOUD, State.GREEN, "ok", -STALE_AFTER_MS, false);
        assertEquals(State.UNKNOWN, table.worst(1L));
        table.record(Indicator.INTERNET, State.RED, "down", 0L, false);
        assertEquals(State.RED, table.worst(1L));
    }

    @Test
    public void firstFailingIsTheLowestFreshRedLink() {
        IndicatorStatusTable table = new IndicatorStatusTable();
        table.record(Indicator.WIFI, State.YELLOW, "weak", 0L, false);
        table.record(Indicator.LOCAL_NETWORK, State.UNKNOWN, "?", 0L, false);
        // Neither YELLOW nor UNKNOWN counts as failing; only a fresh RED does.
        assertNull(table.firstFailing(0L));

        table.record(Indicator.CLOUD, State.RED, "unreachable", 0L, false);
        table.record(Indicator.INTERNET, State.RED, "anchor down", 0L, false);
        // INTERNET is named even though CLOUD was recorded first, so the answer follows the link
        // order, not the recording order.
        assertEquals(Indicator.INTERNET, table.firstFailing(0L));
        // Once aged, a red reading no longer names a link.
        assertNull(table.firstFailing(STALE_AFTER_MS + 1));
    }
}
