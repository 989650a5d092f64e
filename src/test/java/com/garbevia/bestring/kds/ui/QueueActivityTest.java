/*
 * Robolectric tests of QueueActivity against a VendorServer on port 8765, on a device shadowed as
 * being on a strong, leased, validated Wi-Fi whose addresses all point at loopback. Before each
 * test, static state that outlives a test is reset: the write path, the snapshot-restore flag, the
 * queue store and the undo tray. Each test signs in through enrol plus a Session, shows a board,
 * runs the poll service by hand from the intent the board started, and waits on the main looper
 * until the screen shows the result.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueueSnapshotStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.signin.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.VendorServer;

/**
 * The queue board against the stand-in server, on a tablet that sign-in has left enrolled and
 * signed in, and that is on a working Wi-Fi (this machine answers as gateway, resolver, internet
 * anchor and server). The Grill Tent has five open orders; the Lemonade Stand none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land")
public class QueueActivityTest {

    /** 127.0.0.1 as DhcpInfo holds an address: the first octet in the low byte. */
    private static final int LOOPBACK = 0x0100007F;

    private VendorServer server;
    private Application app;
    /** Every board shown, closed after the test so no old one hears the next test's mode change. */
    private final List<ActivityController<QueueActivity>> shown = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A fixed port, where HelpSheetTest reads it from the API URL resource; the two must agree
        // for the app's client to reach this server.
        server = VendorServer.start(8765, new File("stubs/data/vendor.json"));
        app = RuntimeEnvironment.getApplication();
        // Writes and the snapshot restore are once a process; each test has its own Application.
        StandInRig.freshWrites();
        // restored is a private static flag; setting it back to false through reflection lets this
        // test's board run the snapshot restore again.
        Field restored = QueueActivity.QueueHolder.class.getDeclaredField("restored");
        restored.setAccessible(true);
        restored.set(null, false);
        // The store is static, so clearing it keeps a previous test's orders from showing before
        // the first poll.
        QueueActivity.QueueHolder.store().clear();
        UndoTray.clear();
        // The network shadows are set before any board is shown, so its first network cycle
        // already sees Wi-Fi up.
        onWifi();
    }

    @After
    public void stopServer() {
        for (ActivityController<QueueActivity> board : shown) {
            // Each controller goes through pause, stop and destroy in lifecycle order.
            board.pause().stop().destroy();
        }
        // Puts the mode back to AUTOMATIC, which the display test leaves at NIGHT.
        ThemeMode.set(app, ThemeMode.AUTOMATIC);
        SessionHolder.clear();
        server.stop();
    }

    /** What sign-in leaves behind: the device enrolled at the location and the clerk's session. */
    private void signedIn(long locationId, String locationName, String clerkId, String clerkName)
            throws Exception {
        // Enrolment reaches the server through the app's own client, with the same 501 that the
        // Session carries.
        VendorApiHolder.get(app).enrol(501, locationId, Long.parseLong(clerkId),
                VendorApiHolder.deviceId(app));
        SessionHolder.set(new Session(501, "Harbor Eats", 7001, "Harbor Days",
                String.valueOf(locationId), locationName, clerkId, clerkName, false));
    }

    /** Associated, strong, with a lease, and the platform's validated Wi-Fi transport. */
    private void onWifi() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.dns1 = LOOPBACK;
        dhcp.leaseDuration = 3600;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are attached to the active network, so a check of that network's
        // transports finds Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds; polls and writes answer from their own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20-second budget; each pass sleeps 20 ms of real time for the poll and write threads,
        // then advances the paused main looper by 20 ms so posted and delayed callbacks run.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The condition is tested first, so one that already holds returns without any idling.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the poll the board last asked for, as the system would start the service. */
    private void runRequestedPoll() {
        // Takes the next started-service intent; the component check fails if the board started
        // something other than the poll service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(QueuePollService.class.getName(), started.getComponent().getClassName());
        // Builds the service from that intent and delivers a single start command, with flags 0
        // and start id 1, on the test thread.
        Robolectric.buildService(QueuePollService.class, started).create().startCommand(0, 1);
    }

    private ActivityController<QueueActivity> show() {
        ActivityController<QueueActivity> board = Robolectric.buildActivity(QueueActivity.class).setup();
        // Recorded so that stopServer destroys it even when the test fails.
        shown.add(board);
        return board;
    }

    /** Shows the board and runs its first poll and network cycle to the end. */
    private QueueActivity boardAfterFirstPoll(int tickets) throws InterruptedException {
        QueueActivity board = show().get();
        runRequestedPoll();
        RecyclerView list = board.findViewById(R.id.queueList);
        // Waits for both the ticket count and the hidden band, so the network cycle has finished
        // as well.
        await(() -> list.getChildCount() == tickets
                && board.findViewById(R.id.band).getVisibility() == View.GONE);
        return board;
    }

    private static List<String> codes(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the attached child views, so the result reflects what the RecyclerView
            // has laid out.
            out.add(text(list.getChildAt(i), R.id.ticketCode));
        }
        return out;
    }

    private static View ticket(QueueActivity board, String code) {
        RecyclerView list = board.findViewById(R.id.queueList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (code.equals(text(list.getChildAt(i), R.id.ticketCode))) {
                return list.getChildAt(i);
            }
        }
        // The message lists the codes on screen, so a failure shows what was there instead.
        throw new AssertionError("no ticket " + code + " in " + codes(list));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String counts(QueueActivity board) {
        // The counts are looked up from the decor view, which covers the window's whole hierarchy.
        View bar = board.getWindow().getDecorView();
        // Joined as new/started/ready, for example "2/2/1".
        return text(bar, R.id.newCountN) + "/" + text(bar, R.id.startedCountN) + "/"
                + text(bar, R.id.readyCountN);
    }

    /** Opens the app menu from the top bar and taps the row with this label. */
    private static void menuRow(QueueActivity board, int label, String expectedValue) {
        board.findViewById(R.id.appMenu).performClick();
        // The menu is a dialog, and the latest dialog shown is the menu just opened.
        Dialog menu = ShadowDialog.getLatestDialog();
        LinearLayout rows = menu.findViewById(R.id.menuRows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (board.getString(label).equals(text(row, R.id.menuRowLabel))) {
                // A null expected value skips the check of the row's current value.
                if (expectedValue != null) assertEquals(expectedValue, text(row, R.id.menuRowValue));
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + board.getString(label));
    }

    @Test
    public void drawsTheLastQueueBeforeTheFirstPollThenTheFetchedTicketsInPlacedOrder() throws Exception {
        signedIn(3101, "Grill Tent", "9003", "Priya Shah");
        long now = System.currentTimeMillis();
        // The snapshot is written and its store closed before the board is shown, so the restore
        // finds it.
        try (QueueSnapshotStore snapshot = new QueueSnapshotStore(app)) {
            // H2JD at status 2, the ready status checked later, placed 15 minutes ago (900,000
            // ms), and K7QX at status 0 placed 2 minutes ago; the snapshot is dated one minute
            // back.
            snapshot.save(List.of(new QueueOrder("10044", "H2JD", "Chris K.", 2, now - 900_000L),
                    new QueueOrder("10041", "K7QX", "Maya R.", 0, now - 120_000L)), now - 60_000L);
        }
        QueueActivity board = show().get();
        RecyclerView list = board.findViewById(R.id.queueList);
        // Two tickets before any poll has run can only come from the snapshot.
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("H2JD", "K7QX"), codes(list));

        // Only now does the poll run and bring five tickets; the band hides once the network cycle
        // is done.
        runRequestedPoll();
        await(() -> list.getChildCount() == 5
                && board.findViewById(R.id.band).getVisibility() == View.GONE);
        // After the fetch, H2JD and K7QX still hold the first and last of the five places.
        assertEquals(List.of("H2JD", "R9WA", "B3TM", "M5ZE", "K7QX"),
                codes(board.findViewById(R.id.queueList)));
        // 2 new, 2 started and 1 ready.
        assertEquals("2/2/1", counts(board));
        assertEquals(View.GONE, board.findViewById(R.id.emptyState).getVisibility());
        assertEquals("Grill Tent", text(board.getWindow().getDecorView(), R.id.barLocation));

        View jonah = ticket(board, "B3TM");
        assertEquals("3", text(jonah, R.id.ticketPos));
        assertEquals("Jonah P.", text(jonah, R.id.ticketName));
        assertEquals("Table 12", text(jonah, R.id.ticketDestination));
        // Elapsed time is shown in whole minutes with an m suffix.
        assertEquals("7m", text(jonah, R.id.ticketElapsed));
        LinearLayout items = jonah.findViewById(R.id.ticketItems);
        // An item line is the quantity, a multiplication sign and the name, then two spaces, a
        // middle dot and the modifier.
        assertEquals("1 \u00D7 Chicken Sandwich  \u00B7 spicy", ((TextView) items.getChildAt(0)).getText().toString());
        assertEquals("2 items", text(jonah, R.id.ticketMore));
        // A new ticket offers start as its secondary action, while the ready H2JD offers hand-over
        // as its primary.
        assertEquals(board.getString(R.string.kds_action_start), text(jonah, R.id.ticketActionSecondary));
        // R9WA's flag is visible, as a ticket's flag becomes once it is started in the next test.
        assertEquals(View.VISIBLE, ticket(board, "R9WA").findViewById(R.id.ticketFlag).getVisibility());
        assertEquals(board.getString(R.string.kds_action_hand_over),
                text(ticket(board, "H2JD"), R.id.ticketActionPrimary));
    }

    @Test
    public void anEmptyBoardSaysWhyItIsEmpty() throws Exception {
        signedIn(3103, "Lemonade Stand", "9001", "Dana Ortiz");
        QueueActivity board = show().get();
        TextView title = board.findViewById(R.id.emptyTitle);
        View band = board.findViewById(R.id.band);

        // Fetched, with every link up: the stand really has no orders.
        runRequestedPoll();
        // Waits for both the hidden band and the quiet title, so the first network cycle has run
        // too.
        await(() -> band.getVisibility() == View.GONE
                && board.getString(R.string.kds_empty_quiet_title).equals(title.getText().toString()));
        assertEquals(View.VISIBLE, board.findViewById(R.id.emptyState).getVisibility());

        // The platform reports the Wi-Fi lost: an empty board can no longer vouch for the quiet.
        NetworkMonitor.onPlatformWifiLost(app);
        // The band coming back shows that the loss was handled; by then the empty title has
        // switched to unreachable.
        await(() -> band.getVisibility() == View.VISIBLE);
        assertEquals(board.getString(R.string.kds_empty_unreachable_title), title.getText().toString());
        assertEquals(board.getString(R.string.kds_band_stop_title),
                text(board.getWindow().getDecorView(), R.id.bandTitle));
    }

    @Test
    public void startAndReadyMoveATicketHereAndOnTheServer() throws Exception {
        signedIn(3101, "Grill Tent", "9003", "Priya Shah");
        QueueActivity board = boardAfterFirstPoll(5);

        ticket(board, "B3TM").findViewById(R.id.ticketActionSecondary).performClick();
        // The flag appearing marks the ticket as started; the counts go from 2/2/1 to 1/3/1.
        await(() -> ticket(board, "B3TM").findViewById(R.id.ticketFlag).getVisibility() == View.VISIBLE);
        assertEquals("1/3/1", counts(board));

        // Ready is then the primary action, taking the ticket to ready (1/2/2), after which its
        // primary action becomes deliver.
        ticket(board, "B3TM").findViewById(R.id.ticketActionPrimary).performClick();
        await(() -> "1/2/2".equals(counts(board)));
        assertEquals(board.getString(R.string.kds_action_deliver),
                text(ticket(board, "B3TM"), R.id.ticketActionPrimary));
        // Two successful fulfilment POSTs for 10042, one for each step; the board's counts were
        // checked before this wait on the server.
        await(() -> server.requests().contains("POST /v1/vendor/orders/10042/fulfillment 200")
                && server.requests().stream().filter(r -> r.contains("/10042/fulfillment 200")).count() == 2);

        // Tapping the new count polls again: the server has the ticket at ready too.
        long polls = server.requests().stream().filter(r -> r.equals("GET /v1/vendor/orders 200")).count();
        // Tapping the new count makes the board request a poll, which runRequestedPoll then runs.
        board.findViewById(R.id.newCount).performClick();
        runRequestedPoll();
        // Comparing the GET count before and after confirms that exactly one more poll reached the
        // server.
        await(() -> server.requests().stream().filter(r -> r.equals("GET /v1/vendor/orders 200")).count() == polls + 1);
        // Status 2 in the refetched store shows that the server kept the ready step.
        assertEquals(2, QueueActivity.QueueHolder.store().find("10042").getFulfillmentStatus());
        assertEquals("1/2/2", counts(board));
    }

    @Test
    public void theDisplayRowSwitchesTheModeAndSignOutReturnsToSignIn() throws Exception {
        signedIn(3101, "Grill Tent", "9003", "Priya Shah");
        ActivityController<QueueActivity> controller = show();
        QueueActivity board = controller.get();
        runRequestedPoll();
        // Waits on the store rather than the views, since this test only needs the poll to be
        // done.
        await(() -> QueueActivity.QueueHolder.store().getOrders().size() == 5);

        // From AUTOMATIC, one tap selects DAY, which is applied through AppCompat's default night
        // mode.
        menuRow(board, R.string.kds_menu_display, board.getString(R.string.kds_display_automatic));
        assertEquals(ThemeMode.DAY, ThemeMode.get(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // Idling lets the activity be recreated; controller.get then returns the new instance.
        shadowOf(Looper.getMainLooper()).idle();
        QueueActivity day = controller.get();
        menuRow(day, R.string.kds_menu_display, day.getString(R.string.kds_display_day));
        assertEquals(ThemeMode.NIGHT, ThemeMode.get(app));
        // The board is drawn again, in the night colours.
        shadowOf(Looper.getMainLooper()).idle();
        QueueActivity night = controller.get();
        // A different instance shows the board was recreated for the mode change.
        assertNotSame(day, night);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // With night resources, kds_paper resolves to the expected night colour.
        assertEquals(0xFF121212, ContextCompat.getColor(night, R.color.kds_paper));

        try (QueueSnapshotStore snapshot = new QueueSnapshotStore(app)) {
            // Sign-out is tested only once the poll's snapshot has been saved, so its clearing can
            // be seen.
            await(() -> snapshot.loadFetchedAtMs() > 0);
        }
        // The sign-out row shows the signed-in clerk's name as its value.
        menuRow(night, R.string.kds_menu_sign_out, "Priya Shah");
        Intent next = shadowOf(night).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(night.isFinishing());
        assertNull(SessionHolder.get());
        assertTrue(QueueActivity.QueueHolder.store().getOrders().isEmpty());
        // A restarted tablet has nothing of the signed-out queue to draw: a fetch time of 0.
        try (QueueSnapshotStore snapshot = new QueueSnapshotStore(app)) {
            // A new store reads the snapshot back and finds that sign-out wiped it.
            assertEquals(0, snapshot.loadFetchedAtMs());
        }
    }
}
