/*
 * Drives VendorApi and CredentialStore against a VendorServer started from stubs/data/vendor.json,
 * and checks behaviour through the server's log of "METHOD path status" strings. Each test first
 * calls enrol, which stores the credential, device id, company and station that later calls use.
 * The tests then cover token minting and re-minting, a refused credential, order moves, pickup
 * undo, search, telemetry, voids and station opening and closing. setUp builds a new server, store
 * and api before every test, and tearDown stops that server.
 */
package com.garbevia.bestring.kds.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.VendorServer;

/**
 * VendorApi, VendorAuthenticator and CredentialStore as the app wires them, against the stand-in
 * vendor server loaded with the qatest data file.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorApiTest {

    // From stubs/data/vendor.json: Harbor Eats, its Grill Tent (code 2468), Taco Cart (no code) and
    // Lemonade Stand (code 1357, closed by ops); clerks Sam (Grill Tent only), Priya, Dana (admin).
    private static final long COMPANY = 501;
    private static final long GRILL = 3101, TACO = 3102, LEMONADE = 3103;
    private static final long SAM = 9002, PRIYA = 9003, DANA = 9001;

    /**
     * Rebuilt for every test; api reads and writes its tokens through store, so a test can
     * overwrite values in store to control what api sends next.
     */
    private VendorServer server;
    private CredentialStore store;
    private VendorApi api;

    @Before
    public void setUp() throws IOException {
        // Port 0 is read back through baseUrl() below, so api is pointed at whichever port the
        // server actually bound.
        server = VendorServer.start(0, new File("stubs/data/vendor.json"));
        store = new CredentialStore(RuntimeEnvironment.getApplication());
        api = new VendorApi(server.baseUrl(), store);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts exact matches in the request log, so the status is part of the key: a token post
     * answered 401 does not count toward "POST /v1/vendor/token 200".
     */
    private int count(String request) {
        return Collections.frequency(server.requests(), request);
    }

    @Test
    public void enrolmentThenPollMintsATokenOnceAndReMintsAfterA401() throws IOException {
        api.enrol(COMPANY, GRILL, SAM, "tab-1");
        assertTrue(store.isEnrolled());
        assertEquals("tab-1", store.getDeviceId());

        List<QueueOrder> queue = api.fetchQueue();
        // After enrol and a single fetch, exactly one token has been minted successfully.
        assertEquals(1, count("POST /v1/vendor/token 200"));
        // Oldest first: the ready burger order placed 15 minutes ago leads.
        assertEquals(Arrays.asList("H2JD", "R9WA", "B3TM", "M5ZE", "K7QX"), codes(queue));
        // History index 1 is the second entry in the order's history, which the data ties to the
        // SAM clerk.
        QueueOrder first = queue.get(0);
        assertEquals(QueueOrder.READY_FOR_PICKUP, first.getFulfillmentStatus());
        assertEquals("Hot Dog", first.getItems().get(0).getName());
        assertEquals(Collections.singletonList("mustard"), first.getItems().get(0).getModifiers());
        assertEquals("Sam Lee", first.getHistory().get(1).getClerk());
        assertEquals("America/Chicago", api.eventTimeZone());

        // The token is reused while the server takes it.
        api.fetchQueue();
        // The count is still 1, so the second fetch sent the token it already held and did not
        // post for a new one.
        assertEquals(1, count("POST /v1/vendor/token 200"));

        // A token the server no longer knows (as after its restart) is re-minted once and the call
        // goes through.
        store.saveAccessToken("tok-stale");
        // Stored tokens hold "tok-stale", which the server does not know. The fetch gets one 401
        // on orders, mints one new token (the count goes from 1 to 2), retries, and still returns
        // all 5 orders.
        assertEquals(5, api.fetchQueue().size());
        assertEquals(1, count("GET /v1/vendor/orders 401"));
        assertEquals(2, count("POST /v1/vendor/token 200"));
        assertNotEquals("tok-stale", store.getAccessToken());
    }

    @Test
    public void aRefusedCredentialStopsTheRetries() throws IOException {
        api.enrol(COMPANY, GRILL, SAM, "tab-1");
        // Replaces the credential that enrol saved with one the server refuses at the token
        // endpoint, and keeps the same device and station.
        store.saveEnrolment("cred-revoked", "tab-1", COMPANY, GRILL);

        // Each of the two polls must throw IOException rather than return a queue.
        for (int poll = 0; poll < 2; poll++) {
            try {
                api.fetchQueue();
                fail("a refused credential must not fetch");
            } catch (IOException expected) {
                // the poll fails
            }
        }
        // Refused once, then never offered again; each poll is one call, answered 401.
        assertEquals(1, count("POST /v1/vendor/token 401"));
        assertEquals(2, count("GET /v1/vendor/orders 401"));
        // One refused token post plus two 401 order fetches make three requests. The total of four
        // leaves room only for the request enrol made, so no second token post was attempted. The
        // first argument prints the log if the assertion fails.
        assertEquals(server.requests().toString(), 4, server.requests().size());

        // A new enrolment brings a new credential, which is offered again.
        api.enrol(COMPANY, GRILL, SAM, "tab-1");
        // Re-enrolling stores a fresh credential, so this fetch mints a token and returns all 5
        // orders.
        assertEquals(5, api.fetchQueue().size());
    }

    @Test
    public void movesPickupUndoFindAndTelemetryChangeTheServer() throws IOException {
        api.enrol(COMPANY, GRILL, SAM, "tab-1");

        // advance sends the target stage together with the clerk id; the next fetch reflects it.
        api.advance("10041", QueueOrder.PREPARING, SAM);
        assertEquals(QueueOrder.PREPARING, find(api.fetchQueue(), "10041").getFulfillmentStatus());

        api.advance("10041", QueueOrder.PICKED_UP, SAM);
        // Once picked up, the order drops out of the open queue and is found only through
        // previous().
        assertEquals(null, find(api.fetchQueue(), "10041"));
        QueueOrder handed = find(api.previous(), "10041");
        assertNotNull(handed);
        assertTrue(handed.getFulfilledAtMs() > 0);
        assertEquals("tab-1", handed.getHistory().get(1).getDeviceId());
        assertEquals("Grill Tent", handed.getHistory().get(1).getStationName());
        // handover fetches the single order by id, and it still reports the picked-up stage.
        assertEquals(QueueOrder.PICKED_UP, api.handover("10041").getFulfillmentStatus());

        api.undoPickup("10041", SAM);
        assertEquals(QueueOrder.READY_FOR_PICKUP, find(api.fetchQueue(), "10041").getFulfillmentStatus());

        // A lower-case code finds the upper-case pickup code K7QX among the open orders.
        VendorApi.SearchResult found = api.search("k7qx");
        assertEquals(codes(found.open), Collections.singletonList("K7QX"));
        // This search matches only an order in the previous list.
        assertEquals(codes(api.search("rosa").previous), Collections.singletonList("P4KN"));

        // The second event carries a null detail; postTelemetry still reports both events as
        // accepted.
        List<TelemetryEvent> batch = Arrays.asList(
                new TelemetryEvent(1, EventAction.ORDER_STARTED, 1000L, "{\"orderId\":\"10041\"}"),
                new TelemetryEvent(2, EventAction.HELP_REQUESTED, 2000L, null));
        assertEquals(2, api.postTelemetry(batch));
        assertEquals("HELP_REQUESTED", server.telemetry().get(1).optString("action"));
        // The server records each event's action by name and stamps it with the enrolled device
        // id.
        assertEquals("tab-1", server.telemetry().get(1).optString("deviceId"));
    }

    @Test
    public void voidTellsEachRefusalApart() throws IOException {
        api.enrol(COMPANY, GRILL, SAM, "tab-1");
        try {
            // A wrong manager code with a null item list is refused as VoidRefused.
            api.voidOrder("10042", "1111", null);
            fail("wrong code");
        } catch (VendorApi.VoidRefused expected) {
            // the code was wrong
        }
        try {
            // Voiding specific item lines is answered with VoidItemsUnsupported.
            api.voidOrder("10042", "2468", Collections.singletonList(3L));
            fail("line void");
        } catch (VendorApi.VoidItemsUnsupported expected) {
            // 501
        }
        // Neither refused void removed anything: all 5 orders are still open.
        assertEquals(5, api.fetchQueue().size());

        // An empty item list voids the whole order, and the order leaves the queue.
        assertEquals(VendorApi.VoidOutcome.REQUESTED, api.voidOrder("10042", "2468", new ArrayList<>()));
        assertEquals(null, find(api.fetchQueue(), "10042"));
        // A second void of the same order returns REJECTED instead of throwing.
        assertEquals(VendorApi.VoidOutcome.REJECTED, api.voidOrder("10042", "2468", null));

        // The Taco Cart has no manager code at all.
        api.enrol(COMPANY, TACO, PRIYA, "tab-1");
        try {
            api.voidOrder("20011", "2468", null);
            fail("no code configured");
        } catch (VendorApi.VoidNotConfigured expected) {
            // 403 no_admin_code
        }
    }

    @Test
    public void stationClosesAndReopensAndTellsRefusedFromClosedByOps() throws IOException {
        api.enrol(COMPANY, GRILL, SAM, "tab-1");
        assertTrue(api.readStation().isOpen());
        try {
            // Closing needs the station's code; "0000" is refused with StationRefused.
            api.setStation(true, "0000", SAM);
            fail("wrong code");
        } catch (VendorApi.StationRefused expected) {
            // 403
        }
        // true closes the station and false reopens it; the closed state persists across the
        // readStation call in between.
        assertEquals(StationState.Status.CLOSED_AT_STATION, api.setStation(true, "2468", SAM).getStatus());
        assertEquals(StationState.Status.CLOSED_AT_STATION, api.readStation().getStatus());
        assertEquals(StationState.Status.OPEN, api.setStation(false, "2468", SAM).getStatus());

        // The LEMONADE station is already closed at the server, so a reopen attempt with its own
        // code throws StationServerClosed rather than StationRefused.
        api.enrol(COMPANY, LEMONADE, DANA, "tab-1");
        assertEquals(StationState.Status.CLOSED_AT_SERVER, api.readStation().getStatus());
        try {
            api.setStation(false, "1357", DANA);
            fail("closed centrally");
        } catch (VendorApi.StationServerClosed expected) {
            // 409
        }
    }

    /**
     * Keeps the list's order, so the assertions above also check the queue's sort order.
     */
    private static List<String> codes(List<QueueOrder> orders) {
        List<String> out = new ArrayList<>();
        for (QueueOrder o : orders) out.add(o.getPickupCode());
        return out;
    }

    /**
     * Returns the first order whose id matches, or null when there is none; tests use the null to
     * assert that an order has left a list.
     */
    private static QueueOrder find(List<QueueOrder> orders, String id) {
        for (QueueOrder o : orders) {
            if (o.getOrderId().equals(id)) return o;
        }
        return null;
    }
}
