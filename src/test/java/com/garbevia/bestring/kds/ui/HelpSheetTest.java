/*
 * Robolectric test that drives the help sheet end to end against a VendorServer started on the
 * port of the app's API URL resource. It fills the shared NetworkMonitor table with three green
 * links and a red cloud, shows the sheet over a bare Activity, types a padded note and taps send.
 * It then checks the last telemetry event and the sheet's saved title, and, after pumping the main
 * looper, the message the server received. Setup installs a signed-in session, which teardown
 * clears before stopping the server.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.Telemetry;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import standin.VendorServer;

/**
 * A help request from the sheet, against the stand-in's webhook on the address the qatest settings
 * give: the event is recorded, the message arrives, and the sheet says it was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpSheetTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        // Started on the configured API URL's port, so the app's own client reaches it without any
        // override.
        server = VendorServer.start(settingsPort(), new File("stubs/data/vendor.json"));
        SessionHolder.set(new Session(501L, "Harbor Eats", 7001L, "Harbor Days", "3101", "Grill Tent",
                "9002", "Sam Lee", false));
    }

    @After
    public void tearDown() {
        SessionHolder.clear();
        server.stop();
    }

    @Test
    public void sendingRecordsTheEventPostsTheMessageAndSaysItWasSaved() throws Exception {
        // One wall-clock timestamp for all four records, so the readings are current when the
        // sheet reads the table.
        long now = System.currentTimeMillis();
        IndicatorStatusTable table = NetworkMonitor.table();
        table.record(Indicator.WIFI, IndicatorStatusTable.State.GREEN, "RSSI -50 dBm", now, false);
        table.record(Indicator.LOCAL_NETWORK, IndicatorStatusTable.State.GREEN, "DHCP true", now, false);
        table.record(Indicator.INTERNET, IndicatorStatusTable.State.GREEN, "anchor up", now, false);
        // A red cloud both makes LINK_DOWN on CLOUD the detected issue and, as willBeHeldLocally
        // shows, makes the delayed notice visible.
        table.record(Indicator.CLOUD, IndicatorStatusTable.State.RED, "unreachable", now, false);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HelpSheet.show(activity, new QueueStore());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The detected line is the link-down string formatted with the cloud link's label.
        assertEquals(activity.getString(R.string.kds_help_link_down, activity.getString(R.string.kds_link_cloud)),
                ((TextView) sheet.findViewById(R.id.helpDetected)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.helpDelayed).getVisibility());

        ((EditText) sheet.findViewById(R.id.helpNote)).setText("  The fryer tablet froze  ");
        // The note is padded with spaces; the assertions below expect it trimmed in both the event
        // detail and the message.
        sheet.findViewById(R.id.helpSend).performClick();

        // Reads up to 500 stored events without removing them; the help event must be the newest
        // one.
        List<TelemetryEvent> events = Telemetry.store().peek(500);
        TelemetryEvent last = events.get(events.size() - 1);
        assertEquals(EventAction.HELP_REQUESTED, last.getAction());
        assertTrue(last.getDetailJson(), last.getDetailJson().contains("\"note\":\"The fryer tablet froze\""));
        assertEquals(activity.getString(R.string.kds_help_saved_title),
                ((TextView) sheet.findViewById(R.id.helpSentTitle)).getText().toString());

        // The message is sent asynchronously, so the loop idles the main looper every 20 ms until
        // the server has a message or 10 seconds pass; get(0) then fails if none came.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (server.helpMessages().isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        String message = server.helpMessages().get(0);
        // The message names the issue and link by their enum names, not by the screen strings.
        assertTrue(message, message.contains("*Detected issue*: LINK_DOWN (CLOUD)"));
        assertTrue(message, message.contains("*Clerk Name*: Sam Lee"));
        assertTrue(message, message.contains("*Note*: The fryer tablet froze"));
    }

    /** The port of the qatest settings' server address (8765). */
    static int settingsPort() {
        // URI.getPort returns -1 when the URL gives no explicit port.
        return java.net.URI.create(RuntimeEnvironment.getApplication()
                .getString(R.string.online_ordering_api_url)).getPort();
    }
}
