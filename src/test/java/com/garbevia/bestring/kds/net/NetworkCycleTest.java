package com.garbevia.bestring.kds.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.net.MonitoredHosts.HostAndPort;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.ui.HealthSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The network cycle as the health sheet runs it: faked Wi-Fi facts, real probes against sockets
 * listening on this machine, the app's one table, and the rows the open sheet draws from it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCycleTest {

    private final List<ServerSocket> listening = new ArrayList<>();

    /** Associated, strong, with a lease, and this machine as its resolver. */
    static final NetworkCycle.WifiFacts GOOD_WIFI = new NetworkCycle.WifiFacts() {
        @Override public boolean isWifiEnabled() { return true; }
        @Override public boolean isAssociated() { return true; }
        @Override public int rssiDbm() { return -55; }
        @Override public boolean hasIpAddress() { return true; }
        @Override public boolean hasGateway() { return true; }
        @Override public boolean isDhcpLeaseValid() { return true; }
        @Override public String dnsServer() { return "127.0.0.1"; }
    };

    @Before
    public void setUp() {
        ApiReachability.reset();
    }

    @After
    public void tearDown() throws IOException {
        for (ServerSocket s : listening) s.close();
    }

    @Test
    public void aLoopbackCycleFillsTheTableAndTheOpenHealthSheetFollowsIt() throws Exception {
        // The build's setting points the anchors at this machine: no run or test reaches out.
        for (HostAndPort anchor : NetworkCycle.INTERNET_ANCHORS) {
            assertTrue(anchor.toString(), InetAddress.getByName(anchor.host).isLoopbackAddress());
            try {
                listening.add(new ServerSocket(anchor.port, 50, InetAddress.getByName(anchor.host)));
            } catch (BindException alreadyListening) {
                // something on this machine already answers there
            }
        }
        ServerSocket backend = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listening.add(backend);
        List<HostAndPort> monitored = Collections.singletonList(
                new HostAndPort("127.0.0.1", backend.getLocalPort()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HealthSheet.show(activity, new QueueStore());
        // Opening the sheet starts the app's own cycle over the emulator's facts; let it finish so
        // the faked facts below have the last word.
        awaitMonitorCycle();
        IndicatorStatusTable table = NetworkMonitor.table();
        NetworkCycle.run(table, GOOD_WIFI, NetworkCycle.REAL, monitored, System.currentTimeMillis());

        long now = System.currentTimeMillis();
        for (Indicator i : Indicator.values()) {
            assertEquals(i + ": " + table.getReason(i, now), State.GREEN, table.getDisplayState(i, now));
        }
        Dialog sheet = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(
                        row(activity, R.string.kds_area_flow, null),
                        row(activity, R.string.kds_area_timeliness, null),
                        row(activity, R.string.kds_link_wifi, R.string.kds_wifi_ok),
                        row(activity, R.string.kds_link_local, R.string.kds_link_up),
                        row(activity, R.string.kds_link_internet, R.string.kds_link_up),
                        row(activity, R.string.kds_link_cloud, R.string.kds_cloud_ok)),
                rows(sheet));

        // The backend stops listening: the next cycle turns the cloud red and the sheet says so
        // on its next tick.
        backend.close();
        NetworkCycle.run(table, GOOD_WIFI, NetworkCycle.REAL, monitored, System.currentTimeMillis());
        assertEquals(Indicator.CLOUD, table.firstFailing(System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> rows = rows(sheet);
        assertEquals(6, rows.size());
        assertEquals(row(activity, R.string.kds_link_cloud, R.string.kds_cloud_stop), rows.get(5));
        sheet.findViewById(R.id.healthClose).performClick();
    }

    @Test
    public void theSheetStopsTickingWhenItsActivityIsDestroyedUnderIt() throws Exception {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        HealthSheet.show(screen.get(), new QueueStore());
        awaitMonitorCycle();
        LinearLayout host = ShadowDialog.getLatestDialog().findViewById(R.id.healthRows);
        View drawn = host.getChildAt(0);
        // A rotation or finish destroys the screen; the sheet is never dismissed.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(host, drawn.getParent());
    }

    private static void awaitMonitorCycle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("KdsNetworkCycle".equals(t.getName())) t.join(20_000L);
        }
    }

    private static String row(Activity a, int name, Integer word) {
        return a.getString(name) + (word == null ? "" : " / " + a.getString(word));
    }

    /** Each row's name, and for connection rows its state word. */
    private static List<String> rows(Dialog sheet) {
        LinearLayout host = sheet.findViewById(R.id.healthRows);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            View item = host.getChildAt(i);
            TextView name = item.findViewById(R.id.healthName);
            if (name == null) continue; // a group header
            boolean service = out.size() < 2;
            out.add(name.getText() + (service ? ""
                    : " / " + ((TextView) item.findViewById(R.id.healthWord)).getText()));
        }
        return out;
    }
}
