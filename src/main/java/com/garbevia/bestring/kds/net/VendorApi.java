package com.garbevia.bestring.kds.net;

import android.net.TrafficStats;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.queue.FulfillmentStep;
import com.garbevia.bestring.kds.queue.GuestMessage;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.OrderTimings;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePoller;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.TelemetryEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only class that talks to the server.
 *
 * <p>Two HTTP clients, not one. Enrolment and token minting run before the
 * device has a token, so {@code plain} carries no authenticator and is used
 * for those two calls only; everything else uses the authenticated client
 * built on top of it.
 *
 * <p><b>Timeouts.</b> Ten seconds to connect, twelve to read.
 */
public class VendorApi {

    private static final String WHERE = "api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final long READ_TIMEOUT_SECONDS = 12;

    private final String baseUrl;
    private final CredentialStore credentials;

    /** Unauthenticated. Enrol and token mint only. */
    private final OkHttpClient plain;
    /** The authenticated client. Everything else goes through this. */
    private final OkHttpClient client;

    /**
     * The IANA timezone id of the events this device serves, read from the
     * queue poll's {@code timezone} field. Null until a poll has reported one.
     */
    private volatile String eventTimeZone;

    /**
     * A null base url becomes "", and any run of trailing slashes is cut, so ".../api//" becomes
     * ".../api". The paths below all start with "/", so they join with exactly one slash.
     */
    public VendorApi(String baseUrl, CredentialStore credentials) {
        // Tolerate a trailing slash in the configured base url.
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        this.credentials = credentials;

        OkHttpClient.Builder base = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                // Tags the thread and every socket for TrafficStats so this
                // traffic can be told apart from the rest of the app's.
                .socketFactory(new TaggingSocketFactory())
                // Every response, success or not, shows that something at
                // baseUrl answers.
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // proceed() throws when nothing answers, so markSuccess is reached only
                        // once an HTTP response exists, 4xx and 5xx included. This interceptor is
                        // added before the auth interceptor, so it is the outer one and sees the
                        // response after auth handling.
                        Response response = chain.proceed(chain.request());
                        ApiReachability.markSuccess(System.currentTimeMillis());
                        return response;
                    }
                });
        this.plain = base.build();

        // One object serves as both the application interceptor and the authenticator that OkHttp
        // consults on a 401.
        VendorAuthenticator auth = new VendorAuthenticator(credentials, new VendorAuthenticator.TokenMinter() {
            @Override
            public String mintToken(String deviceId, String deviceCredential) throws IOException {
                // VendorApi.this is required here. Inside this anonymous class a bare
                // mintToken(...) would resolve to the anonymous method itself and recurse until
                // the stack overflows. The target posts through plain, so minting a token never
                // passes back through the authenticator.
                return VendorApi.this.mintToken(deviceId, deviceCredential);
            }
        });

        // newBuilder() keeps plain's timeouts, tagging socket factory and reachability
        // interceptor, and shares its connection pool. auth is added last, so it runs inside the
        // reachability interceptor.
        this.client = plain.newBuilder()
                .addInterceptor(auth)
                .authenticator(auth)
                .build();
    }

    // --- enrolment ------------------------------------------------------

    /**
     * Claims this device for {@code companyId}/{@code locationId}{@code /userId}
     * and stores the device credential the server returns. Does not
     * authenticate, because it has no credential to authenticate with.
     */
    public void enrol(long companyId, long locationId, long userId, String deviceId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("companyId", companyId);
            body.put("locationId", locationId);
            body.put("userId", userId);
            body.put("deviceId", deviceId);
        } catch (JSONException e) {
            throw new IOException("could not build the enrolment request", e);
        }

        try {
            JSONObject reply = post(plain, "/v1/vendor/enrol", body);
            // The credential is stored only after the reply parses and holds deviceCredential. A
            // reply without it throws JSONException and nothing is saved.
            credentials.saveEnrolment(reply.getString("deviceCredential"), deviceId, companyId, locationId);
            KdsLog.info(WHERE, "enrolled device " + deviceId
                    + " company=" + companyId + " location=" + locationId);
        } catch (JSONException e) {
            KdsLog.warn(WHERE, "enrol: no credential in the answer", e);
            throw new IOException("the server did not return a device credential", e);
        } catch (IOException e) {
            KdsLog.warn(WHERE, "enrol failed against " + baseUrl
                    + " (this tablet will not poll until it enrols)", e);
            throw e;
        }
    }

    /** Exchanges the device credential for an access token; null if the server refuses it. */
    private String mintToken(String deviceId, String deviceCredential) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
            body.put("deviceCredential", deviceCredential);
        } catch (JSONException e) {
            throw new IOException("could not build the token request", e);
        }

        try {
            // Refused has to be caught ahead of IOException. It is a subclass, so Java rejects the
            // reverse order as an unreachable catch. Returning null rather than throwing is what
            // marks the credential as refused to the caller.
            String token = post(plain, "/v1/vendor/token", body).getString("accessToken");
            KdsLog.info(WHERE, "token minted for " + deviceId);
            return token;
        } catch (Refused e) {
            // The credential itself was rejected: no token, so the caller
            // stops retrying.
            KdsLog.warn(WHERE, "token refused for " + deviceId
                    + " -- this device looks revoked, it will stop retrying", e);
            return null;
        } catch (JSONException e) {
            KdsLog.warn(WHERE, "token: no accessToken in the answer", e);
            throw new IOException("the server did not return a token", e);
        } catch (IOException e) {
            // Any other failure is logged and passed on.
            KdsLog.warn(WHERE, "token: failed against " + baseUrl, e);
            throw e;
        }
    }

    /**
     * Thrown by post() for a 401 only. It is private, so callers outside this class see it as a
     * plain IOException.
     */
    private static final class Refused extends IOException {
        Refused(String message) { super(message); }
    }

    // --- the queue ------------------------------------------------------

    public List<QueueOrder> fetchQueue() throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders")
                .get()
                .build();

        // The clock starts before the call, so the latency reported below covers everything inside
        // execute() plus reading and parsing the body.
        long start = System.currentTimeMillis();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders", response.code());
            if (!response.isSuccessful()) {
                ApiReachability.markQueueFetchFailed();
                throw new IOException("queue returned " + response.code());
            }
            if (response.body() == null) {
                ApiReachability.markQueueFetchFailed();
                throw new IOException("empty queue response");
            }
            try {
                JSONObject root = new JSONObject(response.body().string());
                // This runs before parseQueue, so the zone is kept even when the orders in the
                // same reply fail to parse. Only queue polls update the zone; search and the other
                // reads do not.
                rememberTimeZone(root);
                List<QueueOrder> orders = parseQueue(root);
                KdsLog.info(WHERE, "queue: " + orders.size() + " open order(s)");
                // Only successful fetches report their latency.
                ApiReachability.markQueueFetch(System.currentTimeMillis() - start);
                return orders;
            } catch (JSONException e) {
                KdsLog.warn(WHERE, "queue: could not read the answer", e);
                ApiReachability.markQueueFetchFailed();
                throw new IOException("could not read the queue", e);
            }
        } catch (IOException e) {
            // This is also reached by execute() failures such as timeouts, which never get to the
            // status checks above.
            ApiReachability.markQueueFetchFailed();
            throw e;
        }
    }

    /** Moves an order to {@code toStatus}, recording the user and this device. */
    public void advance(String orderId, int toStatus, long userId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("toStatus", toStatus);
            body.put("userId", userId);
            body.put("deviceId", credentials.getDeviceId());
        } catch (JSONException e) {
            throw new IOException("could not build the fulfillment request", e);
        }

        // The reply is discarded, but post() still requires a JSON object body. A 2xx with an
        // empty or non-JSON body therefore throws.
        post(client, "/v1/vendor/orders/" + orderId + "/fulfillment", body);
    }

    /** Walks a picked-up order back, recording the user and this device. */
    public void undoPickup(String orderId, long userId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("deviceId", credentials.getDeviceId());
        } catch (JSONException e) {
            throw new IOException("could not build the undo request", e);
        }
        post(client, "/v1/vendor/orders/" + orderId + "/undo-pickup", body);
    }

    /** The open orders matching {@code term}; see {@link #search}. */
    public List<QueueOrder> lookup(String term) throws IOException {
        // The recent matches the server also returns are dropped.
        return search(term).open;
    }

    /**
     * Searches for {@code term}, returning the open matches and the recent
     * ones separately, as the server splits them.
     */
    public SearchResult search(String term) throws IOException {
        // addQueryParameter, not string concatenation, so the term is encoded.
        HttpUrl url = HttpUrl.parse(baseUrl + "/v1/vendor/orders/lookup")
                .newBuilder()
                .addQueryParameter("term", term)
                .build();

        Request request = new Request.Builder().url(url).get().build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/lookup", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("lookup returned " + response.code());
            }
            if (response.body() == null) {
                throw new IOException("empty lookup response");
            }
            try {
                JSONObject root = new JSONObject(response.body().string());
                // Open matches come from the "orders" array and earlier ones from "recent". Either
                // array missing gives an empty list.
                return new SearchResult(parseQueue(root), parseOrders(root, "recent"));
            } catch (JSONException e) {
                throw new IOException("could not read the lookup answer", e);
            }
        }
    }

    /** The results of {@link #search}, already split by where the order is. */
    public static final class SearchResult {
        public final List<QueueOrder> open;
        public final List<QueueOrder> previous;

        SearchResult(List<QueueOrder> open, List<QueueOrder> previous) {
            this.open = open;
            this.previous = previous;
        }
    }

    /** The orders the server lists as recent, in the order it sends them. */
    public List<QueueOrder> previous() throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders/previous")
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/previous", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("previous returned " + response.code());
            }
            if (response.body() == null) {
                throw new IOException("empty previous response");
            }
            try {
                // The rows sit under "recent", the same key search() reads. A missing key gives an
                // empty list.
                return parseOrders(new JSONObject(response.body().string()), "recent");
            } catch (JSONException e) {
                throw new IOException("could not read the previous answer", e);
            }
        }
    }

    /**
     * Fetches one order's handover detail by its id, parsed the same way as
     * {@link #previous()}'s rows.
     */
    public QueueOrder handover(String orderId) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/orders/" + orderId + "/handover")
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/orders/{id}/handover", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("handover returned " + response.code());
            }
            if (response.body() == null) {
                throw new IOException("empty handover response");
            }
            try {
                // Here the root object is the order itself, not an array of orders.
                return parseOrder(new JSONObject(response.body().string()));
            } catch (JSONException e) {
                throw new IOException("could not read the handover answer", e);
            }
        }
    }

    /**
     * The outcome the server reached for a void, decoded from its
     * {@code {"outcome": ...}} reply.
     */
    public enum VoidOutcome {
        /** The server answered "requested". */
        REQUESTED,
        /** Any other or missing outcome, or an unreadable answer. */
        PENDING,
        /** The server answered "rejected". */
        REJECTED
    }

    /** Named so the UI can say exactly why, the way {@link StationRefused} does. */
    public static final class VoidRefused extends IOException {
        VoidRefused(String message) { super(message); }
    }

    /** No manager code is configured for the menu, so voiding cannot be requested at all. */
    public static final class VoidNotConfigured extends IOException {
        VoidNotConfigured(String message) { super(message); }
    }

    /** The server does not offer voiding single lines. */
    public static final class VoidItemsUnsupported extends IOException {
        VoidItemsUnsupported(String message) { super(message); }
    }

    /**
     * Asks the server to void an order, or some of its lines.
     *
     * @param adminCode  the manager code that authorises the request
     * @param orderItemIds the specific lines to void, or null or empty for a
     *                   whole-order void
     * @return the outcome the server reached
     * @throws VoidRefused        the code was wrong
     * @throws VoidNotConfigured  the menu has no code
     * @throws VoidItemsUnsupported the server answered 501: line voids are not available
     * @throws IOException        anything else
     */
    public VoidOutcome voidOrder(String orderId, String adminCode, List<Long> orderItemIds)
            throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("adminCode", adminCode);
            // Null and empty are treated alike. The field is left out, so the server sees a
            // whole-order void.
            if (orderItemIds != null && !orderItemIds.isEmpty()) {
                org.json.JSONArray ids = new org.json.JSONArray();
                // Unboxing means a null element throws NullPointerException before any request is
                // sent.
                for (Long id : orderItemIds) ids.put(id.longValue());
                body.put("orderItemIds", ids);
            }
        } catch (JSONException e) {
            throw new IOException("could not build the void request", e);
        }

        String path = "/v1/vendor/orders/" + orderId + "/void";
        // The request is built by hand rather than through post(). post() would turn a 401 into
        // Refused and would drop the body that tells the two 403 cases apart.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            // The body is read once, before the status checks, because the 403 branch needs its
            // text and an OkHttp body can be consumed only once. A missing body becomes "", which
            // fails to parse on a 2xx and is reported as PENDING below.
            String raw = response.body() == null ? "" : response.body().string();

            if (response.code() == 403) {
                // The two 403 cases differ only by this marker in the body. Any other 403 text, an
                // empty one included, counts as a wrong code.
                if (raw.contains("no_admin_code")) {
                    KdsLog.warn(WHERE, "void " + orderId + ": the menu has no manager code");
                    throw new VoidNotConfigured("no manager code is configured for this menu");
                }
                KdsLog.warn(WHERE, "void " + orderId + ": manager code not accepted");
                throw new VoidRefused("that manager code was not accepted");
            }
            if (response.code() == 501) {
                KdsLog.warn(WHERE, "void " + orderId + ": line voids are not available");
                throw new VoidItemsUnsupported("voiding single lines is not available");
            }
            if (!response.isSuccessful()) {
                throw new IOException("void returned " + response.code());
            }

            try {
                // A missing outcome reads as "" and so becomes PENDING.
                String outcome = new JSONObject(raw).optString("outcome", "");
                VoidOutcome decoded;
                if ("requested".equals(outcome))     decoded = VoidOutcome.REQUESTED;
                else if ("rejected".equals(outcome)) decoded = VoidOutcome.REJECTED;
                else                                 decoded = VoidOutcome.PENDING;
                KdsLog.info(WHERE, "void " + orderId + ": " + decoded);
                return decoded;
            } catch (JSONException e) {
                // Accepted but unreadable: report it as pending.
                KdsLog.warn(WHERE, "void " + orderId + ": accepted, answer unreadable", e);
                return VoidOutcome.PENDING;
            }
        }
    }

    /** Reads the station's current open/closed state. */
    public StationState readStation() throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/station")
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "GET", "/v1/vendor/station", response.code());
            if (!response.isSuccessful()) {
                throw new IOException("station returned " + response.code());
            }
            if (response.body() == null) {
                throw new IOException("empty station response");
            }
            try {
                return StationState.from(new JSONObject(response.body().string()));
            } catch (JSONException e) {
                throw new IOException("could not read the station", e);
            }
        }
    }

    /** Thrown when the server refuses the station change's admin code. */
    public static final class StationRefused extends IOException {
        StationRefused(String message) { super(message); }
    }

    /** Thrown when the station was closed centrally and cannot be reopened here. */
    public static final class StationServerClosed extends IOException {
        StationServerClosed(String message) { super(message); }
    }

    /**
     * Opens or closes the station and returns the state the server reports.
     *
     * @throws StationRefused      the admin code was wrong
     * @throws StationServerClosed the station was closed centrally
     */
    public StationState setStation(boolean closed, String adminCode, long userId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("closed", closed);
            body.put("adminCode", adminCode);
            body.put("userId", userId);
        } catch (JSONException e) {
            throw new IOException("could not build the station request", e);
        }

        Request request = new Request.Builder()
                .url(baseUrl + "/v1/vendor/station")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response response = client.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", "/v1/vendor/station", response.code());
            // The body is read before the status checks. A missing body becomes "", which fails to
            // parse on a 2xx.
            String raw = response.body() == null ? "" : response.body().string();

            // Unlike voidOrder, every 403 here means a wrong code, and the body is not inspected.
            if (response.code() == 403) {
                KdsLog.warn(WHERE, "station: manager code not accepted");
                throw new StationRefused("that manager code was not accepted");
            }
            if (response.code() == 409) {
                KdsLog.warn(WHERE, "station: closed centrally, not reopenable here");
                throw new StationServerClosed("this station was closed centrally");
            }
            if (!response.isSuccessful()) {
                throw new IOException("station returned " + response.code());
            }
            try {
                StationState state = StationState.from(new JSONObject(raw));
                KdsLog.info(WHERE, "station is now " + state.getStatus());
                return state;
            } catch (JSONException e) {
                throw new IOException("could not read the station's answer", e);
            }
        }
    }

    /**
     * @return how many events the server accepted, or the batch size if it
     *         does not say.
     */
    public int postTelemetry(List<TelemetryEvent> events) throws IOException {
        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // Renaming a TelemetryEvent action constant changes the string the server receives.
            for (TelemetryEvent event : events) {
                JSONObject entry = new JSONObject();
                // The action goes by this app's enum name.
                entry.put("action", event.getAction().name());
                entry.put("occurredAtMs", event.getOccurredAtMs());
                if (event.getDetailJson() != null) {
                    // Sent as a string, not a nested object.
                    entry.put("detailJson", event.getDetailJson());
                }
                array.put(entry);
            }
            body.put("events", array);
        } catch (JSONException e) {
            throw new IOException("could not build the telemetry batch", e);
        }

        JSONObject result = post(client, "/v1/vendor/telemetry", body);
        // If the server omits "accepted", every event counts as accepted. An empty list still
        // posts "events": [] and then returns 0.
        return result.optInt("accepted", events.size());
    }

    /** Bridges {@link QueuePoller.QueueFetcher} to this class. */
    public QueuePoller.QueueFetcher asFetcher() {
        return new QueuePoller.QueueFetcher() {
            @Override
            public List<QueueOrder> fetch() throws IOException {
                return fetchQueue();
            }
        };
    }

    // --- parsing --------------------------------------------------------

    private static List<QueueOrder> parseQueue(JSONObject root) throws JSONException {
        return parseOrders(root, "orders");
    }

    /**
     * The event's timezone, as the server reported it on the last queue poll,
     * or null if it never has.
     */
    public String eventTimeZone() {
        return eventTimeZone;
    }

    private void rememberTimeZone(JSONObject root) {
        // JSONObject.optString() returns the fallback only when the key is
        // missing, not when the value is a JSON null; for that it hands back
        // the string "null", which would pass as a zone id. isNull() first.
        String reported = root.isNull("timezone") ? null : root.optString("timezone", null);
        // A missing, null or blank field keeps the last zone, so a poll without the field never
        // clears it. The id is not checked against known zones.
        if (reported == null || reported.trim().isEmpty()) return;
        String trimmed = reported.trim();
        // The zone is logged only when it changes, so a steady zone adds no line per poll.
        if (!trimmed.equals(eventTimeZone)) {
            KdsLog.info(WHERE, "event timezone from server: " + trimmed
                    + " (device is " + TimeZone.getDefault().getID() + ")");
        }
        eventTimeZone = trimmed;
    }

    private static List<QueueOrder> parseOrders(JSONObject root, String key) throws JSONException {
        JSONArray array = root.optJSONArray(key);
        List<QueueOrder> out = new ArrayList<>();
        // A missing or non-array key gives an empty list. A single element that is not an object
        // throws and fails the whole list.
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            out.add(parseOrder(array.getJSONObject(i)));
        }
        return out;
    }

    private static QueueOrder parseOrder(JSONObject o) throws JSONException {
        // isNull() is also true for a missing key, so a missing status and a null status both give
        // 0. A non-numeric value throws and fails the whole order.
        int status = o.isNull("fulfillmentStatus") ? 0 : o.getInt("fulfillmentStatus");
        // "orderId" wins, and "id" is used only when it is missing. startToReadyMinSeconds
        // defaults to 0, not to an OrderTimings.DEFAULT value. Missing timestamps here fall back
        // to the current time.
        QueueOrder order = new QueueOrder(
                o.optString("orderId", String.valueOf(o.opt("id"))),
                o.optString("uniqueServingNumber", ""),
                o.optString("customerName", ""),
                status,
                parseTimestamp(o.optString("receivedTimestamp", null)));
        // A missing or null destination name becomes an empty string.
        order.withDestination(o.isNull("destinationName")
                ? "" : o.optString("destinationName", ""));

        // Thresholds the server leaves out fall back to the defaults.
        order.withTimings(
                parseTimestamp(o.optString("stateSince", null)),
                new OrderTimings(
                        o.optInt("newToStartMaxSeconds", OrderTimings.DEFAULT.getNewToStartMaxSeconds()),
                        o.optInt("startToReadyMinSeconds", 0),
                        o.optInt("startToReadyMaxSeconds", OrderTimings.DEFAULT.getStartToReadyMaxSeconds()),
                        o.optInt("readyToPickupMaxSeconds", OrderTimings.DEFAULT.getReadyToPickupMaxSeconds())));
        order.withItems(parseItems(o));

        order.setHandoverDetail(
                parseTimestamp(o.optString("fulfilledAt", null)),
                o.optBoolean("voided", false),
                parseHistory(o),
                parseGuestMessages(o));
        return order;
    }

    private static List<FulfillmentStep> parseHistory(JSONObject o) throws JSONException {
        List<FulfillmentStep> out = new ArrayList<>();
        JSONArray array = o.optJSONArray("history");
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject e = array.getJSONObject(i);
            out.add(new FulfillmentStep(
                    e.optInt("toStatus", 0),
                    parseTimestamp(e.optString("occurredAt", null)),
                    // Treat explicit JSON null as absent, not the literal "null"
                    // string — same hazard as the timezone field above.
                    e.isNull("clerk") ? null : e.optString("clerk", null),
                    e.isNull("deviceId") ? null : e.optString("deviceId", null),
                    e.isNull("stationName") ? null : e.optString("stationName", null)));
        }
        return out;
    }

    private static List<com.garbevia.bestring.kds.queue.GuestMessage> parseGuestMessages(JSONObject o) throws JSONException {
        List<com.garbevia.bestring.kds.queue.GuestMessage> out = new ArrayList<>();
        JSONArray array = o.optJSONArray("guestMessages");
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject e = array.getJSONObject(i);
            out.add(new com.garbevia.bestring.kds.queue.GuestMessage(
                    e.optInt("kind", -1),
                    e.optInt("outcome", -1),
                    parseTimestamp(e.optString("occurredAt", null))));
        }
        return out;
    }

    /**
     * The order's lines: id, quantity, name and modifiers.
     *
     * <p>An absent items array gives an empty, unmodifiable list.
     */
    private static List<LineItem> parseItems(JSONObject o) throws JSONException {
        // A key that is present but holds a non-array value, JSON null included, makes
        // getJSONArray throw and fails the whole order. When present, the list is a modifiable
        // ArrayList, unlike the absent case.
        if (!o.has("items")) return Collections.emptyList();

        JSONArray array = o.getJSONArray("items");
        List<LineItem> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            List<String> mods = new ArrayList<>();
            JSONArray modArray = item.optJSONArray("modifiers");
            if (modArray != null) {
                for (int m = 0; m < modArray.length(); m++) {
                    mods.add(modArray.getString(m));
                }
            }
            // An item missing its fields gets id 0, quantity 1 and an empty name.
            out.add(new LineItem(
                    item.optLong("orderItemId", 0),
                    item.optInt("quantity", 1),
                    item.optString("name", ""),
                    mods));
        }
        return out;
    }

    /**
     * Parses the server's UTC timestamps to epoch millis. Returns "now" on a
     * missing or unparseable value.
     */
    private static long parseTimestamp(String value) {
        if (value == null || value.isEmpty()) return System.currentTimeMillis();
        try {
            // Anything past the seconds (fractions, offsets) is dropped.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, and they are read as UTC. For example,
            // "yyyy-MM-ddT12:34:56.789+02:00" is cut at ":56", so the +02:00 offset is ignored. A
            // value that does not match the pattern falls back to now, so the order looks just
            // received.
            String trimmed = value.length() >= 19 ? value.substring(0, 19) : value;
            return format.parse(trimmed).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    private JSONObject post(OkHttpClient with, String path, JSONObject body) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response response = with.newCall(request).execute()) {
            KdsLog.http(WHERE, "POST", path, response.code());
            // This is checked before isSuccessful() so a 401 surfaces as Refused, which mintToken
            // turns into a null token. Through client, a 401 reaches this point only after the
            // authenticator has declined to retry.
            if (response.code() == 401) {
                throw new Refused("refused by the server");
            }
            if (!response.isSuccessful()) {
                throw new IOException("server returned " + response.code());
            }
            if (response.body() == null) {
                throw new IOException("empty response");
            }
            try {
                return new JSONObject(response.body().string());
            } catch (JSONException e) {
                throw new IOException("could not read the server's answer", e);
            }
        }
    }

    /**
     * Socket factory that tags the calling thread and each socket it creates
     * for TrafficStats, delegating creation to the default factory.
     */
    private static final class TaggingSocketFactory extends SocketFactory {
        /** "KDS" in ASCII: {@code 0x4B4453}. */
        private static final int TAG_VENDOR_API = 0x4B4453;

        private final SocketFactory delegate = SocketFactory.getDefault();

        private Socket tag(Socket socket) throws IOException {
            // Thread and socket both, before the caller connects and writes.
            TrafficStats.setThreadStatsTag(TAG_VENDOR_API);
            // This must follow setThreadStatsTag, because tagSocket applies whatever tag the
            // current thread holds at that moment. The thread tag is left set after this returns,
            // so later traffic on the same thread carries it too.
            TrafficStats.tagSocket(socket);
            return socket;
        }

        /**
         * OkHttp normally creates sockets through this overload and connects them itself, so the
         * tag is in place before any bytes are sent.
         */
        @Override public Socket createSocket() throws IOException {
            return tag(delegate.createSocket());
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return tag(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
                throws IOException {
            return tag(delegate.createSocket(host, port, local, localPort));
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return tag(delegate.createSocket(host, port));
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort)
                throws IOException {
            return tag(delegate.createSocket(host, port, local, localPort));
        }
    }
}
