package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.help.HelpNotifier;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "I need help" sheet.
 *
 * <p>{@link #show} opens the sheet straight away: a form that says what looks wrong, what the
 * message will say about this tablet, and a note field. Sending records the request in the event
 * list and the log, posts it through {@link HelpNotifier}, and swaps the form for a
 * confirmation.</p>
 */
public class HelpSheet {

    /**
     * Only a holder for show; it is never instantiated.
     */
    private HelpSheet() {
    }

    /** Open the sheet. */
    public static void show(Activity activity, QueueStore store) {
        Dialog dialog = new Dialog(activity);
        // The title feature has to be requested before any content is set, and renderForm sets the
        // content later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Each call builds its own Controller, so the sending guard covers this one sheet only.
        new Controller(activity, dialog, store).start();
    }

    /** Owns the dialog between the form and the confirmation. */
    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        /**
         * Read once per sheet. The form, the payload and the message all query this same table,
         * each at its own timestamp.
         */
        private final IndicatorStatusTable table = NetworkMonitor.table();

        /** Stops a double tap from writing (and logging) the same request twice. */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
        }

        void start() {
            // The form is filled and sized before show, so the dialog's first frame already has
            // it.
            renderForm();
            dialog.show();
        }

        // --- windowing -------------------------------------------------------

        private void setContent(View content, boolean tall) {
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            // Without a window the content is still set; only the transparent background and the
            // size are skipped.
            if (window == null) {
                return;
            }

            // A transparent window lets the card paint its own corners.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // The form needs the room; the confirmation is a much shorter sheet, so it resizes to
            // its content.
            int height = tall
                    ? activity.getResources().getDimensionPixelSize(R.dimen.kds_health_sheet_h)
                    : WindowManager.LayoutParams.WRAP_CONTENT;
            // The width is always the narrow sheet; only the height differs between the form and
            // the confirmation.
            window.setLayout(activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_narrow),
                    height);
        }

        // --- the form ---------------------------------------------------------

        private void renderForm() {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_help, null);
            setContent(content, true);

            // One timestamp for detection, the held flag and every row, so the headline and the
            // rows read the table at the same instant.
            final long now = System.currentTimeMillis();
            final HelpPresenter.Detected detected = detect(now);
            // Decided once, when the form opens. The confirmation uses this value, not a fresh
            // reading at send time.
            final boolean held = HelpPresenter.willBeHeldLocally(table, now);

            content.findViewById(R.id.helpDelayed).setVisibility(held ? View.VISIBLE : View.GONE);

            ((TextView) content.findViewById(R.id.helpDetected)).setText(headlineText(detected));
            ((TextView) content.findViewById(R.id.helpDetectedSub))
                    .setText(explain(detected, now));

            // What the message will say about this tablet, shown before it is sent.
            Session session = SessionHolder.get();
            LinearLayout tablet = content.findViewById(R.id.helpTablet);
            addRow(tablet, activity.getString(R.string.kds_help_asset),
                    VendorApiHolder.deviceId(activity));
            addRow(tablet, activity.getString(R.string.kds_help_build),
                    activity.getString(R.string.kds_build_line, BuildConfig.FLAVOR, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
            addRow(tablet, activity.getString(R.string.kds_station_company),
                    session == null ? notSelected() : session.getCompanyName());
            addRow(tablet, activity.getString(R.string.kds_station_event),
                    session == null ? notSelected() : session.getEventName());
            addRow(tablet, activity.getString(R.string.kds_station_location),
                    session == null ? notSelected() : session.getLocationName());
            addRow(tablet, activity.getString(R.string.kds_station_clerk),
                    session == null ? activity.getString(R.string.kds_help_not_signed_in)
                            : session.getClerkName());

            LinearLayout connection = content.findViewById(R.id.helpConnection);
            // One row per indicator, in the enum's declared order. A new indicator shows up here
            // with no change, under the cloud label unless linkLabel gets a case for it, and with
            // the generic up/slow/down words unless linkWord gets one.
            for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                addRow(connection, activity.getString(linkLabel(indicator)),
                        activity.getString(linkWord(indicator, now)));
            }

            final EditText note = content.findViewById(R.id.helpNote);
            final Button send = content.findViewById(R.id.helpSend);

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The note is trimmed, so a note of only spaces counts as no note.
                    submit(detected, note.getText().toString().trim(), held);
                }
            });

            // The keyboard's action key sends too, so whoever typed a note never has to find
            // the button below it.
            note.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any editor action sends, whatever its actionId. Returning true consumes it.
                    submit(detected, note.getText().toString().trim(), held);
                    return true;
                }
            });

            content.findViewById(R.id.helpClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        /** What is actually wrong, for the headline and for the payload. */
        private HelpPresenter.Detected detect(long nowMs) {
            // "No new orders" counts only after eight quiet minutes with orders still open.
            return HelpPresenter.detect(table,
                    nowMs,
                    StationHolder.get().isOpen(),
                    TimelinessPresenter.worst(store.getOrders(), nowMs),
                    AndonWords.minutesSinceLastArrival(store, nowMs) >= StripPresenter.FLOW_WARN_MINUTES
                            && !store.getOrders().isEmpty());
        }

        private void submit(HelpPresenter.Detected detected, String note, boolean held) {
            // The guard is never cleared. After one send the form is replaced, so this sheet
            // cannot send twice.
            if (sending) {
                return;
            }
            // Set before any work, so a queued second tap finds it already true.
            sending = true;

            // The event list gets the whole request first.
            Telemetry.logger().log(EventAction.HELP_REQUESTED,
                    System.currentTimeMillis(),
                    payload(detected, note));

            // ...and the app log, in words.
            KdsLog.info("help", "help requested, issue " + detected.issue
                    + (note.isEmpty() ? ", no note" : ", with a note"));

            // ...then the message itself.
            HelpNotifier.postAsync(activity, report(detected, note));

            // ...and the event list is pushed out now rather than with the next batch, off the
            // main thread.
            Writes.onWriteThread(new Runnable() {
                @Override
                public void run() {
                    Telemetry.drainNow(activity);
                }
            });

            // The held flag from when the form opened picks the confirmation wording.
            renderSent(held);
        }

        /** The station state, in words. */
        private String stationWord() {
            // Checked first, so the station is never asked for a status before it has been read.
            if (!StationHolder.hasBeenRead()) {
                return "not known";
            }
            switch (StationHolder.get().getStatus()) {
                case OPEN:
                    return "open";
                case CLOSED_AT_STATION:
                    return "closed here";
                case CLOSED_AT_SERVER:
                    return "closed by ops";
                // Any status without its own case reads as "not known".
                default:
                    return "not known";
            }
        }

        /** Everything in the message body, plus why it is being sent. */
        private HelpNotifier.Report report(HelpPresenter.Detected detected, String note) {
            HelpNotifier.Report r = new HelpNotifier.Report();
            // One timestamp for all four entries of the links line.
            long now = System.currentTimeMillis();
            // A field that cannot be read is logged, and the message still goes with the note.
            try {
                // Fields are filled in order. If one throws, the fields before it keep their
                // values and the rest stay as the new Report left them.
                Session session = SessionHolder.get();
                r.deviceId = VendorApiHolder.deviceId(activity);
                r.companyName = session == null ? notSelected() : session.getCompanyName();
                r.eventName = session == null ? notSelected() : session.getEventName();
                r.locationName = session == null ? notSelected() : session.getLocationName();
                r.clerkName = session == null ? activity.getString(R.string.kds_help_not_signed_in)
                        : session.getClerkName();

                r.detectedIssue = detected.issue.name();
                // Null when the issue is not tied to one link.
                r.detectedLink = detected.link == null ? null : detected.link.name();

                // The four connection rows, in one line.
                StringBuilder links = new StringBuilder();
                for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                    if (links.length() > 0) {
                        links.append(" / ");
                    }
                    // Each entry is the indicator's enum name, a space and its display-state name,
                    // joined by " / ".
                    links.append(indicator.name()).append(' ')
                            .append(table.getDisplayState(indicator, now).name());
                }
                r.links = links.toString();

                r.openOrders = store.getOrders().size();
                r.station = stationWord();

                r.build = activity.getString(R.string.kds_build_line, BuildConfig.FLAVOR, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);

                r.recent = KdsLog.recent();
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, and the warning carries the exception's
                // toString, not its stack.
                KdsLog.warn("help", "could not read every field for the help message: " + e);
            }
            // Set outside the try, so the note goes out even when every other field failed.
            r.note = note;
            return r;
        }

        /** The event-list payload, as JSON. */
        private String payload(HelpPresenter.Detected detected, String note) {
            // Any JSONException falls back to a two-field string built by hand. The issue is an
            // enum constant name, so it needs no escaping.
            try {
                JSONObject p = new JSONObject();
                // Enum names are used, so the keys and values do not change with the tablet's
                // language.
                p.put("issue", detected.issue.name());
                if (detected.link != null) {
                    p.put("link", detected.link.name());
                }

                // The same four connection rows the sheet shows.
                long now = System.currentTimeMillis();
                // Keyed by indicator name, so each indicator appears exactly once.
                JSONObject links = new JSONObject();
                for (IndicatorStatusTable.Indicator indicator : IndicatorStatusTable.Indicator.values()) {
                    links.put(indicator.name(), table.getDisplayState(indicator, now).name());
                }
                p.put("links", links);

                // Only the count of open orders, not the orders themselves.
                p.put("openOrders", store.getOrders().size());
                p.put("station", stationWord());
                p.put("deviceId", VendorApiHolder.deviceId(activity));
                p.put("flavour", BuildConfig.FLAVOR);
                p.put("versionCode", BuildConfig.VERSION_CODE);

                Session session = SessionHolder.get();
                if (session != null) {
                    // Identity travels as both a number and a name so the log can be read by a
                    // person and joined against other records.
                    p.put("clerk", session.getClerkName());
                    p.put("clerkId", session.getClerkId());
                    p.put("companyId", session.getCompanyId());
                    p.put("companyName", session.getCompanyName());
                    p.put("eventId", session.getEventId());
                    p.put("eventName", session.getEventName());
                    p.put("locationId", session.getLocationId());
                    p.put("locationName", session.getLocationName());
                } else {
                    // A signed-out payload carries this flag and no identity fields. A signed-in
                    // one has no signedIn key at all.
                    p.put("signedIn", false);
                }

                // The note only when one was typed.
                if (!note.isEmpty()) {
                    // Present only for a non-empty trimmed note. The message itself always carries
                    // the note, even when it is empty.
                    p.put("note", note);
                }
                return p.toString();
            } catch (JSONException e) {
                // The method must return something, and a thin log line is survivable where a
                // crash is not.
                return "{\"issue\":\"" + detected.issue.name() + "\",\"noteOnly\":true}";
            }
        }

        // --- the confirmation -------------------------------------------------

        private void renderSent(boolean held) {
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_help_sent, null);
            setContent(content, false);

            ((TextView) content.findViewById(R.id.helpSentTitle)).setText(
                    held ? R.string.kds_help_saved_title : R.string.kds_help_sent_title);

            TextView sub = content.findViewById(R.id.helpSentSub);
            // Only a held request needs the extra line. When the request was sent, the subtitle is
            // hidden rather than left blank.
            if (held) {
                sub.setText(R.string.kds_help_saved_sub);
            } else {
                sub.setVisibility(View.GONE);
            }

            content.findViewById(R.id.helpSentDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // --- words ------------------------------------------------------------

        private int headline(HelpPresenter.Detected detected) {
            // Any issue without its own case gets the nothing-wrong headline.
            switch (detected.issue) {
                case LINK_DOWN:
                    return R.string.kds_help_link_down;
                case LINK_NOT_REPORTING:
                    return R.string.kds_help_link_unknown;
                case LINK_DEGRADED:
                    return R.string.kds_help_link_degraded;
                case STATION_CLOSED:
                    return R.string.kds_help_station_closed;
                case ORDERS_RUNNING_LONG:
                    return R.string.kds_help_running_long;
                case NO_NEW_ORDERS:
                    return R.string.kds_help_no_new;
                default:
                    return R.string.kds_help_nothing;
            }
        }

        private String headlineText(HelpPresenter.Detected detected) {
            int res = headline(detected);
            // Only link issues carry a link. Their string takes the link's label as its one format
            // argument; the other strings take none.
            return detected.link == null
                    ? activity.getString(res)
                    : activity.getString(res, activity.getString(linkLabel(detected.link)));
        }

        private String explain(HelpPresenter.Detected detected, long nowMs) {
            switch (detected.issue) {
                case LINK_DOWN:
                // linkMeaning switches on the link, so these three issues rely on detected.link
                // being set.
                case LINK_NOT_REPORTING:
                case LINK_DEGRADED:
                    return activity.getString(linkMeaning(detected.link, nowMs));
                case STATION_CLOSED:
                    return activity.getString(R.string.kds_help_station_closed_sub);
                case ORDERS_RUNNING_LONG:
                    return activity.getString(R.string.kds_help_running_long_sub,
                            QueuePresenter.formatElapsed(AndonWords.oldestOpenMs(store, nowMs)));
                case NO_NEW_ORDERS:
                    // The same minute count as the eight-minute test in detect, so the sheet shows
                    // the number that met it, e.g. 11.
                    return activity.getString(R.string.kds_help_no_new_sub,
                            AndonWords.minutesSinceLastArrival(store, nowMs));
                default:
                    return activity.getString(R.string.kds_help_nothing_sub);
            }
        }

        /** What the level on this particular link means, in plain words. */
        private int linkMeaning(IndicatorStatusTable.Indicator indicator, long nowMs) {
            AndonLevel level = AndonLevel.of(table.getDisplayState(indicator, nowMs));
            // Unknown is decided before the per-link wording, so every link shares one unknown
            // text.
            if (level == AndonLevel.UNKNOWN) {
                return R.string.kds_health_unknown;
            }
            switch (indicator) {
                case WIFI:
                    return level == AndonLevel.OK ? R.string.kds_health_wifi_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_wifi_warn : R.string.kds_health_wifi_stop;
                case LOCAL_NETWORK:
                    return level == AndonLevel.OK ? R.string.kds_health_local_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_local_warn : R.string.kds_health_local_stop;
                case INTERNET:
                    return level == AndonLevel.OK ? R.string.kds_health_internet_ok
                            : level == AndonLevel.WARN ? R.string.kds_health_internet_warn : R.string.kds_health_internet_stop;
                case CLOUD:
                // Cloud has no warning wording, so a WARN level reads as stopped. The default
                // shares this branch.
                default:
                    return level == AndonLevel.OK ? R.string.kds_health_cloud_ok
                            : R.string.kds_health_cloud_stop;
            }
        }

        /** The plain-word label for one row of the Connection section. */
        private int linkLabel(IndicatorStatusTable.Indicator indicator) {
            switch (indicator) {
                case WIFI:
                    return R.string.kds_link_wifi;
                case LOCAL_NETWORK:
                    return R.string.kds_link_local;
                case INTERNET:
                    return R.string.kds_link_internet;
                case CLOUD:
                default:
                    return R.string.kds_link_cloud;
            }
        }

        /** The short reading of a row: the label beside it says which link it is. */
        private int linkWord(IndicatorStatusTable.Indicator indicator, long nowMs) {
            AndonLevel level = AndonLevel.of(table.getDisplayState(indicator, nowMs));
            if (level == AndonLevel.UNKNOWN) {
                return R.string.kds_link_unknown_word;
            }
            // Wifi and cloud have their own words. Local network and internet share the generic
            // up/slow/down set.
            if (indicator == IndicatorStatusTable.Indicator.WIFI) {
                return level == AndonLevel.OK ? R.string.kds_wifi_ok
                        : level == AndonLevel.WARN ? R.string.kds_wifi_weak : R.string.kds_wifi_none;
            }
            if (indicator == IndicatorStatusTable.Indicator.CLOUD) {
                return level == AndonLevel.OK ? R.string.kds_cloud_ok : R.string.kds_cloud_stop;
            }
            return level == AndonLevel.OK ? R.string.kds_link_up
                    : level == AndonLevel.WARN ? R.string.kds_link_slow : R.string.kds_link_down;
        }

        private String notSelected() {
            return activity.getString(R.string.kds_help_none_selected);
        }

        private void addRow(LinearLayout host, String label, String value) {
            // Inflated against the host with attachToRoot false, so the row gets the host's layout
            // params and is then added explicitly.
            View row = LayoutInflater.from(activity).inflate(R.layout.item_help_row, host, false);
            ((TextView) row.findViewById(R.id.helpRowLabel)).setText(label);
            ((TextView) row.findViewById(R.id.helpRowValue)).setText(value);
            host.addView(row);
        }
    }
}
