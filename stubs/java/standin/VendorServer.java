/*
 * start reads the data file, anchorTimes turns its relative minutes into absolute times, and the
 * server listens on a loopback port whose one context passes exchanges to handle. handle runs
 * route inside synchronized(this), so the in-memory maps and JSON change one request at a time. A
 * Reply becomes its own status and error body, a JSONException becomes 400 and other runtime
 * failures become 500. Vendor calls go in order: enrol, then token, then a Bearer token that has
 * not expired. The enrolled location decides which orders a device sees, and enrolling again drops
 * that device's tokens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the vendor server, for running and testing the kitchen display on this machine.
 *
 * <p>It serves every call {@code VendorApi} makes, the sign-in calls of the sign-in gateway and the
 * help webhook, on 127.0.0.1 only. Its state (companies, events, locations, clerks, orders with their
 * stages, history and guest messages, manager codes, stations) is loaded from a small JSON data file
 * and kept in memory; the credentials and tokens it issues, the help messages and the telemetry it
 * receives are added to it. Every answer is read from that state.
 */
public final class VendorServer {

    private static final int KIND_READY = 1;
    private static final int KIND_CANCELLED = 2;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();

    /** deviceId -> {credential, companyId, locationId, userId}. */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** token -> {deviceId, expiresAtMs}. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final List<String> helpMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** An answer other than 200, thrown from deep inside a handler. */
    private static final class Reply extends Exception {
        final int status;
        final String body;
        Reply(int status, String error) {
            super(error);
            this.status = status;
            this.body = "{\"error\":\"" + error + "\"}";
        }
    }

    private VendorServer(int port, File dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            anchorTimes(System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static VendorServer start(int port, File data) throws IOException {
        return new VendorServer(port, data);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** The text of every help webhook post received, oldest first. */
    public List<String> helpMessages() { return new ArrayList<>(helpMessages); }

    /** Every telemetry event accepted, with the sending device's id added. */
    public List<JSONObject> telemetry() { return new ArrayList<>(telemetry); }

    /** "METHOD /path STATUS" for every request, oldest first. */
    public List<String> requests() { return new ArrayList<>(requests); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File file = new File(args.length > 1 ? args[1] : "stubs/data/vendor.json");
        VendorServer server = start(port, file);
        System.out.println("stand-in vendor server on " + server.baseUrl() + " with " + file);
    }

    /** Turns the data file's "minutes ago" into times relative to this start. */
    private void anchorTimes(long now) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            long placed = now - o.optLong("placedMinutesAgo", 0) * 60_000L;
            o.put("placedAtMs", placed);
            o.put("stateSinceMs", now - o.optLong("stateMinutesAgo", o.optLong("placedMinutesAgo", 0)) * 60_000L);
            if (!isOpen(o)) o.put("fulfilledAtMs", o.getLong("stateSinceMs"));
            if (!o.has("history")) o.put("history", new JSONArray());
            if (!o.has("guestMessages")) o.put("guestMessages", new JSONArray());
            for (String key : new String[] {"history", "guestMessages"}) {
                JSONArray a = o.getJSONArray(key);
                for (int j = 0; j < a.length(); j++) {
                    JSONObject e = a.getJSONObject(j);
                    e.put("atMs", now - e.optLong("minutesAgo", 0) * 60_000L);
                }
            }
        }
    }

    // --- the exchange --------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String body;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (this) {
                body = route(ex, method, path).toString();
            }
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad_request\"}";
        } catch (RuntimeException e) {
            status = 500;
            body = "{\"error\":\"" + e + "\"}";
        }
        if (path.equals("/hooks/help") && status == 200) {
            // Slack's incoming webhooks answer a bare "ok".
            body = "ok";
            type = "text/plain; charset=utf-8";
        }
        String line = method + " " + path + " " + status;
        requests.add(line);
        System.out.println(line);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex, String method, String path) throws Reply, JSONException, IOException {
        if (path.equals("/hooks/help") && method.equals("POST")) {
            helpMessages.add(readBody(ex).getString("text"));
            return "";
        }
        if (path.startsWith("/v1/signin/")) {
            if (!data.getString("apiKey").equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                throw new Reply(401, "bad_api_key");
            }
            if (path.equals("/v1/signin/company") && method.equals("POST")) return signInCompany(readBody(ex));
            if (path.equals("/v1/signin/locations") && method.equals("GET")) return signInLocations(query(ex));
            if (path.equals("/v1/signin/clerk") && method.equals("POST")) return signInClerk(readBody(ex));
            throw new Reply(404, "not_found");
        }
        if (path.equals("/v1/vendor/enrol") && method.equals("POST")) return enrol(readBody(ex));
        if (path.equals("/v1/vendor/token") && method.equals("POST")) return token(readBody(ex));
        if (!path.startsWith("/v1/vendor/")) throw new Reply(404, "not_found");

        JSONObject device = authenticate(ex);
        String locationId = device.getString("locationId");
        String rest = path.substring("/v1/vendor/".length());
        if (rest.equals("orders") && method.equals("GET")) return openOrders(locationId);
        if (rest.equals("orders/lookup") && method.equals("GET")) return lookup(locationId, query(ex).get("term"));
        if (rest.equals("orders/previous") && method.equals("GET")) {
            return new JSONObject().put("recent", previous(locationId, null));
        }
        if (rest.equals("station") && method.equals("GET")) return station(location(locationId));
        if (rest.equals("station") && method.equals("POST")) return setStation(location(locationId), readBody(ex));
        if (rest.equals("telemetry") && method.equals("POST")) return telemetry(device, readBody(ex));
        String[] parts = rest.split("/");
        if (parts.length == 3 && parts[0].equals("orders")) {
            JSONObject order = order(locationId, parts[1]);
            if (parts[2].equals("handover") && method.equals("GET")) return render(order);
            if (parts[2].equals("fulfillment") && method.equals("POST")) return fulfil(order, readBody(ex));
            if (parts[2].equals("undo-pickup") && method.equals("POST")) return undoPickup(order, readBody(ex));
            if (parts[2].equals("void") && method.equals("POST")) return voidOrder(order, readBody(ex));
        }
        throw new Reply(404, "not_found");
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buffer);
        }
        return new JSONObject(buffer.toString(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // --- sign-in -------------------------------------------------------

    private JSONObject signInCompany(JSONObject body) throws Reply, JSONException {
        String name = body.getString("company").trim();
        String password = body.getString("password");
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject c = companies.getJSONObject(i);
            if (c.getString("name").equalsIgnoreCase(name) && c.getString("password").equals(password)) {
                JSONArray events = new JSONArray();
                JSONArray all = c.getJSONArray("events");
                for (int j = 0; j < all.length(); j++) {
                    JSONObject e = all.getJSONObject(j);
                    events.put(new JSONObject().put("id", e.getLong("id")).put("name", e.getString("name"))
                            .put("dates", e.getString("dates")));
                }
                return new JSONObject()
                        .put("company", new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")))
                        .put("events", events);
            }
        }
        throw new Reply(403, "refused");
    }

    private JSONObject signInLocations(Map<String, String> q) throws Reply, JSONException {
        long companyId;
        long eventId;
        try {
            companyId = Long.parseLong(q.get("company"));
            eventId = Long.parseLong(q.get("event"));
        } catch (NumberFormatException e) {
            throw new Reply(400, "bad_request");
        }
        JSONObject company = company(companyId);
        JSONObject event = company == null ? null : event(company, eventId);
        if (event == null) throw new Reply(404, "not_found");
        JSONArray out = new JSONArray();
        JSONArray locations = event.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject l = locations.getJSONObject(i);
            out.put(new JSONObject().put("id", l.getString("id")).put("name", l.getString("name"))
                    .put("area", l.getString("area")));
        }
        return new JSONObject().put("locations", out);
    }

    private JSONObject signInClerk(JSONObject body) throws Reply, JSONException {
        long companyId = body.getLong("companyId");
        long eventId = body.getLong("eventId");
        String name = body.getString("clerk").trim();
        String pin = body.getString("pin");
        JSONObject company = company(companyId);
        JSONObject event = company == null ? null : event(company, eventId);
        if (event == null) throw new Reply(403, "refused");
        JSONArray clerks = company.getJSONArray("clerks");
        for (int i = 0; i < clerks.length(); i++) {
            JSONObject c = clerks.getJSONObject(i);
            if (!c.getString("name").equalsIgnoreCase(name) || !c.getString("pin").equals(pin)) continue;
            // Only the locations of the chosen event that this clerk may work at.
            JSONArray ids = new JSONArray();
            JSONArray locations = event.getJSONArray("locations");
            for (int j = 0; j < locations.length(); j++) {
                String id = locations.getJSONObject(j).getString("id");
                if (contains(c.getJSONArray("locationIds"), id)) ids.put(id);
            }
            return new JSONObject().put("clerk", new JSONObject().put("id", c.getString("id"))
                    .put("name", c.getString("name")).put("admin", c.optBoolean("admin", false))
                    .put("locationIds", ids));
        }
        throw new Reply(403, "refused");
    }

    // --- enrolment and tokens ------------------------------------------

    private JSONObject enrol(JSONObject body) throws Reply, JSONException {
        JSONObject company = company(body.getLong("companyId"));
        String locationId = String.valueOf(body.getLong("locationId"));
        String userId = String.valueOf(body.getLong("userId"));
        String deviceId = body.getString("deviceId");
        JSONObject clerk = company == null ? null : clerk(company, userId);
        if (clerk == null || location(company, locationId) == null
                || !contains(clerk.getJSONArray("locationIds"), locationId)) {
            throw new Reply(403, "refused");
        }
        String credential = "cred-" + randomHex();
        devices.put(deviceId, new JSONObject().put("credential", credential)
                .put("companyId", company.getLong("id")).put("locationId", locationId).put("userId", userId));
        // A new credential ends the tokens the old one minted.
        tokens.values().removeIf(t -> deviceId.equals(t.optString("deviceId")));
        return new JSONObject().put("deviceCredential", credential);
    }

    private JSONObject token(JSONObject body) throws Reply, JSONException {
        JSONObject device = devices.get(body.getString("deviceId"));
        if (device == null || !device.getString("credential").equals(body.getString("deviceCredential"))) {
            throw new Reply(401, "refused");
        }
        int ttl = data.optInt("tokenTtlSeconds", 3600);
        String token = "tok-" + randomHex();
        tokens.put(token, new JSONObject().put("deviceId", body.getString("deviceId"))
                .put("expiresAtMs", System.currentTimeMillis() + ttl * 1000L));
        return new JSONObject().put("accessToken", token).put("expiresIn", ttl);
    }

    private JSONObject authenticate(HttpExchange ex) throws Reply, JSONException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject t = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        if (t == null || t.getLong("expiresAtMs") < System.currentTimeMillis()) {
            throw new Reply(401, "bad_token");
        }
        JSONObject device = devices.get(t.getString("deviceId"));
        return device.put("deviceId", t.getString("deviceId"));
    }

    private String randomHex() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    // --- orders --------------------------------------------------------

    private JSONObject openOrders(String locationId) throws JSONException {
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject o : orders(locationId)) {
            if (isOpen(o)) open.add(o);
        }
        open.sort((a, b) -> Long.compare(a.optLong("placedAtMs"), b.optLong("placedAtMs")));
        JSONArray out = new JSONArray();
        for (JSONObject o : open) out.put(render(o));
        return new JSONObject().put("timezone", eventOf(locationId).getString("timezone")).put("orders", out);
    }

    private JSONObject lookup(String locationId, String term) throws Reply, JSONException {
        if (term == null || term.trim().isEmpty()) throw new Reply(400, "bad_request");
        String t = term.trim().toLowerCase(Locale.US);
        JSONArray open = new JSONArray();
        for (JSONObject o : orders(locationId)) {
            if (isOpen(o) && matches(o, t)) open.put(render(o));
        }
        return new JSONObject().put("orders", open).put("recent", previous(locationId, t));
    }

    /** Picked-up and voided orders, newest first, matching {@code term} when it is not null. */
    private JSONArray previous(String locationId, String term) throws JSONException {
        List<JSONObject> done = new ArrayList<>();
        for (JSONObject o : orders(locationId)) {
            if (!isOpen(o) && (term == null || matches(o, term))) done.add(o);
        }
        done.sort((a, b) -> Long.compare(b.optLong("stateSinceMs"), a.optLong("stateSinceMs")));
        JSONArray out = new JSONArray();
        for (JSONObject o : done) out.put(render(o));
        return out;
    }

    private static boolean matches(JSONObject o, String term) {
        return o.optString("code").equalsIgnoreCase(term)
                || o.optString("name").toLowerCase(Locale.US).contains(term);
    }

    private static boolean isOpen(JSONObject o) {
        return o.optInt("stage", 0) < 3 && !o.optBoolean("voided", false);
    }

    private JSONObject fulfil(JSONObject order, JSONObject body) throws Reply, JSONException {
        int to = body.getInt("toStatus");
        if (to < 0 || to > 3) throw new Reply(400, "bad_status");
        if (order.optBoolean("voided", false)) throw new Reply(409, "voided");
        move(order, to, body);
        if (to == 2) message(order, KIND_READY);
        return new JSONObject().put("orderId", order.getString("orderId")).put("fulfillmentStatus", to);
    }

    private JSONObject undoPickup(JSONObject order, JSONObject body) throws Reply, JSONException {
        if (order.optInt("stage", 0) != 3) throw new Reply(409, "not_picked_up");
        move(order, 2, body);
        return new JSONObject().put("orderId", order.getString("orderId")).put("fulfillmentStatus", 2);
    }

    /** Sets the stage and writes the history step: who, from which tablet, at which station. */
    private void move(JSONObject order, int to, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis();
        order.put("stage", to).put("stateSinceMs", now);
        if (to == 3) order.put("fulfilledAtMs", now);
        else order.remove("fulfilledAtMs");
        order.getJSONArray("history").put(new JSONObject().put("toStatus", to).put("atMs", now)
                .put("clerkId", String.valueOf(body.optLong("userId")))
                .put("deviceId", body.optString("deviceId", null)));
    }

    private void message(JSONObject order, int kind) throws JSONException {
        order.getJSONArray("guestMessages").put(new JSONObject().put("kind", kind)
                .put("outcome", order.optInt("smsOutcome", 1)).put("atMs", System.currentTimeMillis()));
    }

    private JSONObject voidOrder(JSONObject order, JSONObject body) throws Reply, JSONException {
        JSONObject location = location(order.getString("locationId"));
        String code = location.isNull("managerCode") ? "" : location.optString("managerCode", "");
        if (code.isEmpty()) throw new Reply(403, "no_admin_code");
        if (!code.equals(body.optString("adminCode", ""))) throw new Reply(403, "bad_admin_code");
        JSONArray lines = body.optJSONArray("orderItemIds");
        if (lines != null && lines.length() > 0) throw new Reply(501, "line_voids_unsupported");
        if (!isOpen(order)) return new JSONObject().put("outcome", "rejected");
        long now = System.currentTimeMillis();
        order.put("voided", true).put("stateSinceMs", now).put("fulfilledAtMs", now);
        message(order, KIND_CANCELLED);
        return new JSONObject().put("outcome", "requested");
    }

    /** An order as VendorApi reads it. */
    private JSONObject render(JSONObject o) throws JSONException {
        JSONObject timings = data.getJSONObject("timings");
        JSONObject out = new JSONObject()
                .put("orderId", o.getString("orderId"))
                .put("uniqueServingNumber", o.getString("code"))
                .put("customerName", o.getString("name"))
                .put("fulfillmentStatus", o.optInt("stage", 0))
                .put("receivedTimestamp", iso(o.getLong("placedAtMs")))
                .put("stateSince", iso(o.getLong("stateSinceMs")))
                .put("destinationName", o.optString("destination", ""))
                .put("voided", o.optBoolean("voided", false))
                .put("items", o.getJSONArray("items"));
        for (String key : new String[] {"newToStartMaxSeconds", "startToReadyMinSeconds",
                "startToReadyMaxSeconds", "readyToPickupMaxSeconds"}) {
            out.put(key, timings.getInt(key));
        }
        if (o.has("fulfilledAtMs")) out.put("fulfilledAt", iso(o.getLong("fulfilledAtMs")));
        String stationName = location(o.getString("locationId")).getString("name");
        JSONObject company = companyOf(o.getString("locationId"));
        JSONArray history = new JSONArray();
        JSONArray steps = o.getJSONArray("history");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            JSONObject clerk = clerk(company, s.optString("clerkId"));
            history.put(new JSONObject().put("toStatus", s.getInt("toStatus")).put("occurredAt", iso(s.getLong("atMs")))
                    .put("clerk", clerk == null ? JSONObject.NULL : clerk.getString("name"))
                    .put("deviceId", s.isNull("deviceId") ? JSONObject.NULL : s.optString("deviceId"))
                    .put("stationName", stationName));
        }
        out.put("history", history);
        JSONArray messages = new JSONArray();
        JSONArray sent = o.getJSONArray("guestMessages");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject m = sent.getJSONObject(i);
            messages.put(new JSONObject().put("kind", m.getInt("kind")).put("outcome", m.getInt("outcome"))
                    .put("occurredAt", iso(m.getLong("atMs"))));
        }
        return out.put("guestMessages", messages);
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    // --- station and telemetry -----------------------------------------

    private static JSONObject station(JSONObject location) throws JSONException {
        JSONObject s = location.getJSONObject("station");
        return new JSONObject().put("locationId", location.getString("id"))
                .put("locationName", location.getString("name"))
                .put("closed", s.optBoolean("closed", false))
                .put("closedBy", s.isNull("closedBy") ? JSONObject.NULL : s.getString("closedBy"));
    }

    private static JSONObject setStation(JSONObject location, JSONObject body) throws Reply, JSONException {
        String code = location.isNull("managerCode") ? "" : location.optString("managerCode", "");
        if (code.isEmpty() || !code.equals(body.optString("adminCode", ""))) throw new Reply(403, "bad_admin_code");
        JSONObject s = location.getJSONObject("station");
        if ("ops".equals(s.optString("closedBy"))) throw new Reply(409, "closed_by_ops");
        boolean closed = body.getBoolean("closed");
        s.put("closed", closed).put("closedBy", closed ? "station" : JSONObject.NULL);
        return station(location);
    }

    private JSONObject telemetry(JSONObject device, JSONObject body) throws JSONException {
        JSONArray events = body.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            telemetry.add(new JSONObject(events.getJSONObject(i).toString()).put("deviceId", device.getString("deviceId")));
        }
        return new JSONObject().put("accepted", events.length());
    }

    // --- lookups in the data -------------------------------------------

    private List<JSONObject> orders(String locationId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = data.getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getString("locationId").equals(locationId)) out.add(o);
        }
        return out;
    }

    private JSONObject order(String locationId, String orderId) throws Reply, JSONException {
        for (JSONObject o : orders(locationId)) {
            if (o.getString("orderId").equals(orderId)) return o;
        }
        throw new Reply(404, "no_such_order");
    }

    private JSONObject company(long id) throws JSONException {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            if (companies.getJSONObject(i).getLong("id") == id) return companies.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject event(JSONObject company, long id) throws JSONException {
        JSONArray events = company.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getLong("id") == id) return events.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject clerk(JSONObject company, String id) throws JSONException {
        JSONArray clerks = company.getJSONArray("clerks");
        for (int i = 0; i < clerks.length(); i++) {
            if (clerks.getJSONObject(i).getString("id").equals(id)) return clerks.getJSONObject(i);
        }
        return null;
    }

    /** The location {@code id} among the company's events, or null. */
    private static JSONObject location(JSONObject company, String id) throws JSONException {
        JSONArray events = company.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONArray locations = events.getJSONObject(i).getJSONArray("locations");
            for (int j = 0; j < locations.length(); j++) {
                if (locations.getJSONObject(j).getString("id").equals(id)) return locations.getJSONObject(j);
            }
        }
        return null;
    }

    private JSONObject location(String id) throws JSONException {
        return location(companyOf(id), id);
    }

    private JSONObject companyOf(String locationId) throws JSONException {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            if (location(companies.getJSONObject(i), locationId) != null) return companies.getJSONObject(i);
        }
        throw new JSONException("no location " + locationId);
    }

    private JSONObject eventOf(String locationId) throws JSONException {
        JSONArray events = companyOf(locationId).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONArray locations = events.getJSONObject(i).getJSONArray("locations");
            for (int j = 0; j < locations.length(); j++) {
                if (locations.getJSONObject(j).getString("id").equals(locationId)) return events.getJSONObject(i);
            }
        }
        throw new JSONException("no location " + locationId);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }
}
