/*
 * Sends the three sign-in calls to the online ordering API over one OkHttpClient, and turns each
 * reply into a Company, a list of Choices or a Clerk. Each public method builds its request and
 * passes it to send. send adds the API key, maps the status code to a Refusal or parses the body
 * as JSON. The method then reads the fields it needs. A field that is missing or has the wrong
 * type becomes an UNVERIFIABLE Refusal through unverifiable. A call that gets no answer fails with
 * the IOException from OkHttp.
 */
package com.garbevia.bestring.kds.signin;

import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in against the online ordering API. Every call carries the build's API key in
 * {@code X-Api-Key}; the device has no token yet at this point.
 *
 * <p>Answers: 403 is a wrong name, password or PIN; 401 (a bad key) and 400 are a rejected
 * request; anything else that is not a readable 2xx cannot be verified.
 *
 * <p><b>Timeouts.</b> Ten seconds to connect, twelve to read, as for {@code VendorApi}.
 */
public class HttpSignInGateway implements SignInGateway {

    private static final String WHERE = "signin";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final long READ_TIMEOUT_SECONDS = 12;

    private final String baseUrl;
    private final String apiKey;
    private final OkHttpClient client;

    /** Trailing slashes are cut from the base url, so the paths below join with one slash. */
    public HttpSignInGateway(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        this.apiKey = apiKey;
        // One client is built per gateway and reused for every call, so the timeouts apply to all
        // three requests.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public Company signInCompany(String company, String password) throws Refusal, IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("company", company);
            body.put("password", password);
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, and it is rethrown as an IOException so the
            // caller handles it the same way as a failed send.
            throw new IOException("could not build the company request", e);
        }

        JSONObject reply = post("/v1/signin/company", body);
        try {
            // getJSONObject and getJSONArray throw JSONException when the key is missing or holds
            // another type, and the catch below turns that into an UNVERIFIABLE Refusal.
            JSONObject c = reply.getJSONObject("company");
            JSONArray array = reply.getJSONArray("events");
            List<Choice> events = new ArrayList<>();
            // The dates go above the event's name.
            for (int i = 0; i < array.length(); i++) {
                JSONObject e = array.getJSONObject(i);
                // The event id is read as a number and kept as its decimal string; SignInPresenter
                // parses it back with Long.parseLong.
                events.add(new Choice(String.valueOf(e.getLong("id")),
                        e.getString("dates"), e.getString("name"), ""));
            }
            KdsLog.info(WHERE, "company " + c.getLong("id") + " accepted, "
                    + events.size() + " event(s)");
            return new Company(c.getLong("id"), c.getString("name"), events);
        } catch (JSONException e) {
            throw unverifiable("company", e);
        }
    }

    @Override
    public List<Choice> locations(long companyId, long eventId) throws Refusal, IOException {
        // HttpUrl.get throws IllegalArgumentException, which is not caught here, when the base url
        // does not parse; the builder encodes the query, e.g. company 7 and event 42 give
        // "?company=7&event=42".
        HttpUrl url = HttpUrl.get(baseUrl + "/v1/signin/locations").newBuilder()
                .addQueryParameter("company", String.valueOf(companyId))
                .addQueryParameter("event", String.valueOf(eventId))
                .build();
        // The method and path passed here are used only for logging in send.
        JSONObject reply = send(new Request.Builder().url(url).get(), "GET", "/v1/signin/locations");
        try {
            JSONArray array = reply.getJSONArray("locations");
            List<Choice> out = new ArrayList<>();
            // The area goes above the location's name.
            for (int i = 0; i < array.length(); i++) {
                JSONObject l = array.getJSONObject(i);
                // Location ids are kept as strings because the clerk's locationIds are strings,
                // and SignInPresenter compares the two with List.contains.
                out.add(new Choice(l.getString("id"), l.getString("area"), l.getString("name"), ""));
            }
            return out;
        } catch (JSONException e) {
            throw unverifiable("locations", e);
        }
    }

    @Override
    public Clerk signInClerk(long companyId, long eventId, String clerk, String pin)
            throws Refusal, IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("companyId", companyId);
            body.put("eventId", eventId);
            body.put("clerk", clerk);
            body.put("pin", pin);
        } catch (JSONException e) {
            throw new IOException("could not build the clerk request", e);
        }

        JSONObject reply = post("/v1/signin/clerk", body);
        try {
            JSONObject c = reply.getJSONObject("clerk");
            JSONArray ids = c.getJSONArray("locationIds");
            List<String> locationIds = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) locationIds.add(ids.getString(i));
            KdsLog.info(WHERE, "clerk " + c.getString("id") + " accepted");
            // A missing or non-boolean "admin" also ends in an UNVERIFIABLE Refusal rather than
            // defaulting to false.
            return new Clerk(c.getString("id"), c.getString("name"), c.getBoolean("admin"), locationIds);
        } catch (JSONException e) {
            throw unverifiable("clerk", e);
        }
    }

    private JSONObject post(String path, JSONObject body) throws Refusal, IOException {
        return send(new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON)), "POST", path);
    }

    /** Sends with the API key and reads a 2xx answer as JSON; the other answers become a Refusal. */
    private JSONObject send(Request.Builder request, String method, String path)
            throws Refusal, IOException {
        // try-with-resources closes the response on every path, including the thrown Refusals;
        // execute blocks this thread until the answer comes or a timeout ends the call.
        try (Response response = client.newCall(request.header("X-Api-Key", apiKey).build()).execute()) {
            KdsLog.http(WHERE, method, path, response.code());
            // The body is read once, before the status checks, so the 400 and 401 warning can log
            // what the server said.
            String raw = response.body() == null ? "" : response.body().string();
            // The 403 check comes first so a wrong name, password or PIN is REFUSED, and 401 and
            // 400 are checked before isSuccessful, which would otherwise report them as
            // UNVERIFIABLE.
            if (response.code() == 403) {
                throw new Refusal(Refusal.Reason.REFUSED, "not accepted");
            }
            if (response.code() == 401 || response.code() == 400) {
                KdsLog.warn(WHERE, path + ": request rejected: " + raw);
                throw new Refusal(Refusal.Reason.REJECTED, "request rejected (" + response.code() + ")");
            }
            if (!response.isSuccessful()) {
                // Any other status outside 200 to 299 ends here, e.g. a 503 gives UNVERIFIABLE
                // with "server returned 503".
                throw new Refusal(Refusal.Reason.UNVERIFIABLE, "server returned " + response.code());
            }
            try {
                // A 2xx reply with an empty body fails to parse here and becomes UNVERIFIABLE.
                return new JSONObject(raw);
            } catch (JSONException e) {
                throw unverifiable(path, e);
            }
        }
    }

    /**
     * The Refusal is returned, not thrown, so call sites write "throw unverifiable(...)" and the
     * compiler sees the branch end; initCause keeps the parse error as the cause, because the
     * Refusal constructor takes none.
     */
    private static Refusal unverifiable(String what, JSONException e) {
        KdsLog.warn(WHERE, what + ": could not read the answer", e);
        Refusal refusal = new Refusal(Refusal.Reason.UNVERIFIABLE, "could not read the " + what + " answer");
        refusal.initCause(e);
        return refusal;
    }
}
