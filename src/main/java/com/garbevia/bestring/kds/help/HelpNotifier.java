/*
 * Turns a filled-in Report into a bold-labelled text block and sends it as the "text" field of a
 * JSON POST to a webhook URL read from a string resource. postAsync checks its inputs and builds
 * the body on the caller's thread, then hands only the HTTP call to a new named thread. A failed
 * send is logged and dropped, never reported back to the caller.
 */
package com.garbevia.bestring.kds.help;

import android.content.Context;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts a help request to Slack via an incoming-webhook URL. The message lists device id, location,
 * company, clerk, event, detected issue and recent lines. The webhook URL comes from strings.xml.
 */
public final class HelpNotifier {
    private static final String TAG = "help";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final long TIMEOUT_SECONDS = 8;
    /**
     * One client is shared by every post. Connecting, reading and writing each give up after eight
     * seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build();

    private HelpNotifier() {
    }

    /** Fire-and-forget: posts on a background thread, no retries. */
    public static void postAsync(Context context, Report report) {
        // A null context or report returns silently, without a log line.
        if (context == null || report == null) {
            return;
        }
        final String webhookUrl = context.getString(R.string.help_slack_webhook_url);
        // An empty resource value turns posting off for that build, so it is logged at info level
        // rather than as a warning.
        if (webhookUrl == null || webhookUrl.isEmpty()) {
            KdsLog.info(TAG, "no help webhook configured for this flavour, not posting");
            return;
        }
        final String body;
        // JSONObject.put can throw a checked JSONException. If building the body fails, the method
        // logs and returns before any thread starts.
        try {
            JSONObject payload = new JSONObject();
            payload.put("text", formatMessage(report));
            body = payload.toString();
        } catch (Exception e) {
            KdsLog.warn(TAG, "could not build the help message: " + e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(webhookUrl)
                        .post(RequestBody.create(JSON, body))
                        .build();
                // Try-with-resources closes the response, which releases the connection. A non-2xx
                // reply is logged with its status code.
                try (Response response = HTTP.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        KdsLog.info(TAG, "help posted to Slack");
                    } else {
                        KdsLog.warn(TAG, "Slack refused the help post: " + response.code());
                    }
                } catch (Exception e) {
                    // Timeouts and I/O errors end here. They are logged and never rethrown, and
                    // the post is not retried.
                    KdsLog.warn(TAG, "help post failed, telemetry still holds it: " + e);
                }
            }
        }, "kds-help-post").start();
    }

    /** Plain-text Slack message body. */
    static String formatMessage(Report r) {
        StringBuilder b = new StringBuilder();
        b.append("*KDS Help Request*").append('\n');
        b.append("*Device Type*: KDS (Kitchen Display)").append('\n');
        b.append("*Device ID*: ").append(orEmpty(r.deviceId)).append('\n');
        b.append("*Location Name*: ").append(orEmpty(r.locationName)).append('\n');
        b.append("*Company Name*: ").append(orEmpty(r.companyName)).append('\n');
        b.append("*Clerk Name*: ").append(orEmpty(r.clerkName)).append('\n');
        b.append("*Event*: ").append(orEmpty(r.eventName)).append('\n');
        // The link follows in parentheses only when it is non-empty. For example, issue "DNS slow"
        // with link "x" prints "DNS slow (x)".
        b.append("*Detected issue*: ").append(orEmpty(r.detectedIssue));
        if (r.detectedLink != null && !r.detectedLink.isEmpty()) {
            b.append(" (").append(r.detectedLink).append(')');
        }
        b.append('\n');
        b.append("*Links*: ").append(orEmpty(r.links)).append('\n');
        // openOrders is a primitive, so an unset report prints 0 rather than a blank.
        b.append("*Open orders*: ").append(r.openOrders)
                .append("    *Station*: ").append(orEmpty(r.station)).append('\n');
        b.append("*App*: ").append(orEmpty(r.build)).append('\n');
        b.append("*Recent*: ");
        // A null or empty list prints "none" on the label's own line. Otherwise each entry goes on
        // its own line, indented two spaces, and a null entry prints as "null".
        if (r.recent == null || r.recent.isEmpty()) {
            b.append("none").append('\n');
        } else {
            b.append('\n');
            for (String line : r.recent) {
                b.append("  ").append(line).append('\n');
            }
        }
        // The note line is left out entirely when the note is null or empty.
        if (r.note != null && !r.note.isEmpty()) {
            b.append("*Note*: ").append(r.note).append('\n');
        }
        return b.toString();
    }

    /**
     * Null fields print as blanks, so every label line still appears.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Client details the Slack template wants. */
    public static final class Report {
        /**
         * Fields are public and mutable and may stay null. formatMessage blanks null strings
         * instead of failing.
         */
        public String deviceId;
        public String locationName;
        public String companyName;
        public String clerkName;
        public String eventName;
        public String detectedIssue;
        public String detectedLink;
        public String links;
        public int openOrders;
        public String station;
        public String build;
        public String note;
        public List<String> recent;
    }
}
