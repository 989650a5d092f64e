/*
 * Drives SignInPresenter through an HttpSignInGateway against a local VendorServer loaded from
 * stubs/data/vendor.json, and records every view callback as one text line so each test can
 * compare the exact sequence. Each presenter gets the fixed Copy strings, so an error line reads
 * as "error " plus one of those strings, with any name the presenter passed appended. The server
 * starts on a free port before each test and stops after it, and its request log lets a test check
 * which endpoints were never called.
 */
package com.garbevia.bestring.kds.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.VendorServer;

/**
 * The presenter's branches through the HTTP gateway, against the stand-in server on loopback
 * (Harbor Eats: Sam Lee may work at the Grill Tent only; Winter Market has no locations).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInPresenterTest {

    /**
     * API key every gateway built by presenter() sends; the server accepts it, while the third
     * test's other key produces the rejected line.
     */
    private static final String KEY = "qatest-standin-7f3c21";

    private VendorServer server;

    /** Records what reached the view, one line per callback. */
    private static final class Recorder implements SignInPresenter.View {
        /**
         * Lines in arrival order, such as "step EVENT" or "error company refused"; tests compare
         * the whole list, so one extra or missing callback fails them.
         */
        final List<String> calls = new ArrayList<>();
        Session session;
        @Override public void showStep(SignInPresenter.Step step) { calls.add("step " + step); }
        @Override public void showError(String message) { calls.add("error " + message); }
        /**
         * Keeps the session as well as the line, so a test can check its fields after sign-in.
         */
        @Override public void signedIn(Session s) { session = s; calls.add("signedIn " + s.getLocationId()); }
        @Override public void showUnreachable() { calls.add("unreachable"); }
    }

    /**
     * Each text echoes its argument, so an assertion shows which name the presenter passed; for
     * example, notAssignedTo receives the bound location's name, giving "not assigned to Taco
     * Cart".
     */
    private static final SignInPresenter.Copy COPY = new SignInPresenter.Copy() {
        @Override public String companyRefused() { return "company refused"; }
        @Override public String clerkRefused() { return "clerk refused"; }
        @Override public String noLocationsAt(String eventName) { return "no locations at " + eventName; }
        @Override public String notAssignedTo(String locationName) { return "not assigned to " + locationName; }
        @Override public String cannotVerify() { return "cannot verify"; }
        @Override public String requestRejected() { return "rejected"; }
    };

    @Before public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl() reports it, so presenters must be
        // built from server.baseUrl() only after this has run.
        server = VendorServer.start(0, new File("stubs/data/vendor.json"));
    }

    @After public void stopServer() {
        server.stop();
    }

    private SignInPresenter presenter(String baseUrl, String key) {
        // A new gateway for each presenter means two presenters in one test share nothing but the
        // server.
        return new SignInPresenter(new HttpSignInGateway(baseUrl, key), COPY);
    }

    @Test
    public void boundTabletKeepsItsLocationOnlyForAClerkAssignedThere() {
        SignInPresenter grill = presenter(server.baseUrl(), KEY);
        // Puts the presenter in the state of a tablet already bound to company 501, event 7001 and
        // location 3101, so it starts at the CLERK step instead of company entry.
        grill.restore(501, "Harbor Eats", 7001, "Harbor Days", "3101", "Grill Tent");
        assertEquals(SignInPresenter.Step.CLERK, grill.getStep());
        Recorder view = new Recorder();
        // The name is typed in lower case here and still yields the signed-in line.
        grill.submitClerk("sam lee", "5678", view);
        // Straight in at the bound location, with no location step and no locations asked for.
        assertEquals(List.of("signedIn 3101"), view.calls);
        assertEquals("Grill Tent", view.session.getLocationName());
        assertEquals("Harbor Days", view.session.getEventName());
        assertEquals(7001, view.session.getEventId());
        // The clerk id comes from the server's answer, since only a name and PIN were typed.
        assertEquals("9002", view.session.getClerkId());

        SignInPresenter taco = presenter(server.baseUrl(), KEY);
        taco.restore(501, "Harbor Eats", 7001, "Harbor Days", "3102", "Taco Cart");
        view = new Recorder();
        taco.submitClerk("Sam Lee", "5678", view);
        assertEquals(List.of("error not assigned to Taco Cart"), view.calls);
        // Counts logged requests that mention locations across both presenters; zero shows a bound
        // tablet checks the assignment without fetching a location list, whether the clerk is
        // accepted or refused.
        assertEquals(0, server.requests().stream().filter(r -> r.contains("locations")).count());
    }

    @Test
    public void walkRefusesWrongSecretsListsOnlyTheClerksLocationsAndSaysWhenThereAreNone() {
        SignInPresenter p = presenter(server.baseUrl(), KEY);
        Recorder view = new Recorder();
        p.submitCompany("Harbor Eats", "wrong", view);
        // A refused company leaves no company set and emits only the error line, with no step
        // change.
        assertNull(p.getCompany());
        p.submitCompany("Harbor Eats", "harbor-pass", view);
        assertEquals(List.of("error company refused", "step EVENT"), view.calls);
        assertEquals(501, p.getCompany().id);
        assertEquals(2, p.getEvents().size());

        // Winter Market has no locations at all.
        view.calls.clear();
        // Index 1 is the event that has no locations in this data.
        p.pickEvent(p.getEvents().get(1), view);
        p.submitClerk("Sam Lee", "0000", view);
        p.submitClerk("Sam Lee", "5678", view);
        // The wrong PIN is refused first; the right PIN then finds no locations, reports the
        // event's name and never reaches the LOCATION step.
        assertEquals(List.of("step CLERK", "error clerk refused", "error no locations at Winter Market"),
                view.calls);

        // Harbor Days has three; Sam may work at one of them.
        view.calls.clear();
        p.pickEvent(p.getEvents().get(0), view);
        p.submitClerk("Sam Lee", "5678", view);
        assertEquals(List.of("step CLERK", "step LOCATION"), view.calls);
        assertEquals(SignInPresenter.Step.LOCATION, p.getStep());
        // The event has three locations but one is listed, so the list is narrowed to where the
        // clerk may work.
        assertEquals(1, p.getLocations().size());
        assertEquals("Grill Tent", p.getLocations().get(0).name);
        p.pickLocation(p.getLocations().get(0), view);
        // Index 2, after the two step lines recorded since the clear.
        assertEquals("signedIn 3101", view.calls.get(2));
        assertEquals("Harbor Eats", view.session.getCompanyName());
        assertEquals(false, view.session.isAdmin());
    }

    @Test
    public void aRejectedRequestAnUnreadableAnswerAndNoServerEachHaveTheirLine() throws Exception {
        Recorder view = new Recorder();
        // Same company and password as the successful walk, so only the wrong key explains the
        // rejected line.
        presenter(server.baseUrl(), "not-the-key").submitCompany("Harbor Eats", "harbor-pass", view);

        // A server that answers 200 with a company that has no name and no events.
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with status 200 and a company holding only an id; the presenter must
        // report it cannot verify rather than fail on the missing fields.
        odd.createContext("/", exchange -> {
            byte[] body = "{\"company\":{\"id\":501}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        odd.start();
        try {
            presenter("http://127.0.0.1:" + odd.getAddress().getPort() + "/", KEY)
                    .submitCompany("Harbor Eats", "harbor-pass", view);
        } finally {
            // Stopped in finally so the port is released even if the submit throws.
            odd.stop(0);
        }

        // A port nothing listens on.
        int closed;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused and the presenter shows unreachable.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        presenter("http://127.0.0.1:" + closed + "/", KEY).submitCompany("Harbor Eats", "harbor-pass", view);

        // One Recorder collects all three attempts, so the lines follow call order: wrong key,
        // unreadable answer, refused connection.
        assertEquals(List.of("error rejected", "error cannot verify", "unreachable"), view.calls);
    }
}
