/*
 * Logs two events through an EventLogger wired as Telemetry.start wires it, reopens the
 * SqliteTelemetryStore to show they persisted, then enrols a VendorApi with the local server and
 * drains the store through it. The assertions compare what the server received with what was
 * logged, including quotes escaped inside the detail JSON, and check the store is empty
 * afterwards.
 */
package com.garbevia.bestring.kds.telemetry;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.VendorApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import standin.VendorServer;

/** J12: an event logged as the app logs it lands in SQLite and a drain ships it to the server. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryDrainToServerTest {

    private VendorServer server;

    @Before
    public void startServer() throws IOException {
        server = VendorServer.start(0, new File("stubs/data/vendor.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loggedEventsAreStoredThenShippedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // What Telemetry.start wires.
        TelemetryStore store = new SqliteTelemetryStore(context);
        // The RED layer state is the first state logged for its layer, which the quiet gate keeps
        // as well as the verbose one, so both events are stored whatever the build sets.
        EventLogger logger = new EventLogger(store, new TelemetryGate(BuildConfig.TELEMETRY_VERBOSE));

        // The note holds escaped quotes, so the round trip through SQLite and the server must keep
        // the backslashes intact.
        logger.log(EventAction.HELP_REQUESTED, 1_000L, "{\"issue\":\"LINK_DOWN\",\"note\":\"fryer \\\"2\\\"\"}");
        logger.logLayerState(IndicatorStatusTable.Indicator.CLOUD, IndicatorStatusTable.State.RED,
                "server down", 2_000L);
        // A second instance over the same database counts the rows; closing it leaves the original
        // store open for the drain.
        try (SqliteTelemetryStore reopened = new SqliteTelemetryStore(context)) {
            assertEquals(2, reopened.size());
        }

        final VendorApi api = new VendorApi(server.baseUrl(), new CredentialStore(context));
        // Enrols as device "tablet-telemetry", the id later found on the received events.
        api.enrol(501L, 3101L, 9001L, "tablet-telemetry");
        // The Shipper passes each batch to postTelemetry; an IOException there keeps the batch in
        // the store, as the drain test in TelemetryRulesTest shows.
        int shipped = new TelemetryDrain(store, new TelemetryDrain.Shipper() {
            @Override
            public void ship(List<TelemetryEvent> batch) throws IOException {
                api.postTelemetry(batch);
            }
        }).drain();

        assertEquals(2, shipped);
        // Shipped events are deleted from the store, which is now empty.
        assertEquals(0, store.size());
        List<JSONObject> received = server.telemetry();
        assertEquals(2, received.size());
        assertEquals("HELP_REQUESTED", received.get(0).getString("action"));
        assertEquals(1_000L, received.get(0).getLong("occurredAtMs"));
        assertEquals("fryer \"2\"",
                new JSONObject(received.get(0).getString("detailJson")).getString("note"));
        assertEquals("LAYER_STATE", received.get(1).getString("action"));
        assertEquals("tablet-telemetry", received.get(1).getString("deviceId"));
    }
}
