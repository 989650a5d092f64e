/*
 * Shows a modal health dialog and keeps it current while it is open. show creates a title-less
 * Dialog and hands it to a Controller. start() kicks a network probe, inflates and sizes the
 * sheet, renders once, shows it and posts a repeating main-thread tick. Each tick re-renders from
 * HealthPanelPresenter rows and starts a NetworkMonitor cycle only when REPROBE_MS has passed.
 * Each row's label, state word, meaning and action are chosen by its area and AndonLevel, and
 * connection rows at UNKNOWN are handled before the per-area choices. The tick stops when the
 * sheet is closed, dismissed or its activity is destroyed.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.List;

/**
 * The service-health panel: one sheet that lists <b>the service</b> (Order flow, Timeliness) and
 * <b>the connection</b> (Wi-Fi, Local network, Internet, Cloud), each row with its state word, a
 * meaning line and an action line.
 *
 * <p>While open it re-renders once a second, and starts a network probe cycle on open and again
 * whenever {@code REPROBE_MS} has passed since the last one.
 */
public class HealthSheet {

    /**
     * Re-render period of the sheet while it is open, in milliseconds.
     */
    private static final long TICK_MS = 1000L;

    /**
     * Only the static show entry point is used, so the class is never instantiated.
     */
    private HealthSheet() {
    }

    /** Open the panel. The {@link QueueStore} supplies the order-flow data. */
    public static void show(Activity activity, QueueStore store) {
        // The dialog is built on the activity, so its window and resources follow that activity.
        Dialog dialog = new Dialog(activity);
        // Android requires window features before any content is set, and start() sets the content
        // later, so this call must come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        new Controller(activity, dialog, store).start();
    }

    /**
     * Owns one open sheet: the dialog, its row container and the tick that refreshes it. Each show
     * call gets its own Controller.
     */
    private static final class Controller {
        /** Minimum wall-clock interval between two probe cycles started by this sheet. */
        private static final long REPROBE_MS = 30_000L;

        /**
         * Supplies the Context for inflating views and reading strings, colors and dimensions, and
         * its destroyed state ends the tick.
         */
        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        /**
         * The indicator table from NetworkMonitor, read both by the strip presenter and by
         * meaning() for the reason behind an UNKNOWN connection row.
         */
        private final IndicatorStatusTable table;
        /**
         * Built over the same table plus order facts from the store, and passed to
         * HealthPanelPresenter.rows on every render.
         */
        private final StripPresenter strip;
        private final AndonStyler styler;
        /**
         * Bound to the main looper, so tick, render and every view change run on the UI thread.
         */
        private final Handler ticker = new Handler(Looper.getMainLooper());

        /**
         * The rows container, set in start(); render() needs it, so render must not run before
         * start().
         */
        private LinearLayout host;
        /** When this sheet last started a probe cycle. */
        private long lastProbeMs;

        /**
         * Re-posts itself after each run, so it keeps going until its callbacks are removed or the
         * activity is destroyed.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // A destroyed activity never dismisses its sheet, so the tick ends here and lets
                // the activity go.
                if (activity.isDestroyed()) return;
                // Re-probe on wall time, so a probe starts at most once per REPROBE_MS rather
                // than once per tick.
                long now = System.currentTimeMillis();
                if (now - lastProbeMs >= REPROBE_MS) {
                    lastProbeMs = now;
                    NetworkMonitor.runCycleAsync(activity);
                }
                render(now);
                ticker.postDelayed(this, TICK_MS);
            }
        };

        /**
         * Only gathers collaborators; nothing is shown or started until start() is called.
         */
        Controller(Activity activity, Dialog dialog, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
            this.table = NetworkMonitor.table();
            this.strip = new StripPresenter(table, new QueueStoreFacts(store));
            this.styler = new AndonStyler(activity);
        }

        void start() {
            // Kick one probe cycle when the sheet opens; the 1 s tick below re-probes later.
            NetworkMonitor.runCycleAsync(activity);
            // Set before the first tick is posted, so the tick that runs right after show does not
            // start a second cycle straight away.
            lastProbeMs = System.currentTimeMillis();

            // Inflated with no parent, because the dialog becomes its parent through
            // setContentView.
            View content = LayoutInflater.from(activity).inflate(R.layout.sheet_health, null);
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            // getWindow can return null, so the background and size are set only when a window
            // exists.
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // A fixed-size sheet, not a full-screen page.
                window.setLayout(
                        activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.kds_health_sheet_h));
            }
            // Every render empties and refills this container.
            host = content.findViewById(R.id.healthRows);
            content.findViewById(R.id.healthClose).setOnClickListener(v -> close());
            // Also stops the tick on dismissals that bypass close(), such as back press or a touch
            // outside the sheet.
            dialog.setOnDismissListener(d -> ticker.removeCallbacks(tick));

            // The first render comes before show, so the sheet appears already filled instead of
            // waiting for the first tick.
            render(System.currentTimeMillis());
            dialog.show();
            ticker.post(tick);
        }

        /**
         * Removes the tick first so that no queued render runs against a dismissed dialog.
         */
        private void close() {
            ticker.removeCallbacks(tick);
            dialog.dismiss();
        }

        // ─── render ─────────────────────────────────────────────────────────────────

        private void render(long nowMs) {
            // Rows are rebuilt from scratch on every call, with no diffing against the previous
            // views.
            List<HealthPanelPresenter.Row> rows = HealthPanelPresenter.rows(strip, table, nowMs);
            host.removeAllViews();
            // The loop expects all service rows to come before any connection row. The connection
            // header goes in front of the first non-service row and appears only if such a row
            // exists.
            boolean connectionHeaderDone = false;
            // Group headers label the two systems: service rows first, then connection rows.
            addGroup(R.string.kds_health_group_service, false);
            for (HealthPanelPresenter.Row r : rows) {
                if (!HealthPanelPresenter.isService(r.area) && !connectionHeaderDone) {
                    addGroup(R.string.kds_health_group_connection, true);
                    connectionHeaderDone = true;
                }
                addRow(r, nowMs);
            }
        }

        /**
         * topSpaced gives the connection header the larger kds_sp3 top margin to set it apart from
         * the service rows above it, while the first header uses kds_sp1.
         */
        private void addGroup(int labelRes, boolean topSpaced) {
            TextView label = new TextView(activity);
            label.setText(labelRes);
            label.setAllCaps(true);
            label.setLetterSpacing(0.12f);
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            label.setTextColor(color(R.color.kds_ink2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dimen(topSpaced ? R.dimen.kds_sp3 : R.dimen.kds_sp1);
            lp.bottomMargin = dimen(R.dimen.kds_sp1);
            host.addView(label, lp);
        }

        private void addRow(HealthPanelPresenter.Row row, long nowMs) {
            // Inflated against host with attachToRoot false so its layout attributes resolve, then
            // added below with explicit params.
            View item = LayoutInflater.from(activity).inflate(R.layout.item_health_row, host, false);
            // Lamp background and glyph both follow the row's level.
            View lamp = item.findViewById(R.id.healthLamp);
            // 12f is passed to the styler together with the level.
            lamp.setBackground(styler.background(row.level, 12f));
            View glyph = item.findViewById(R.id.healthGlyph);
            glyph.setBackground(styler.glyph(row.level));
            int ink = styler.ink(row.level);

            // The label is the row's area name; the word is its current state.
            TextView lampLabel = item.findViewById(R.id.healthLabel);
            TextView lampWord = item.findViewById(R.id.healthWord);
            lampLabel.setText(areaLabel(row.area));
            lampLabel.setTextColor(ink);
            lampWord.setText(stateWord(row, nowMs));
            lampWord.setTextColor(ink);

            ((TextView) item.findViewById(R.id.healthName)).setText(areaLabel(row.area));
            ((TextView) item.findViewById(R.id.healthMeaning)).setText(meaning(row, nowMs));
            ((TextView) item.findViewById(R.id.healthAction)).setText(action(row));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dimen(R.dimen.kds_sp1);
            host.addView(item, lp);
        }

        /**
         * CLOUD shares the default branch, so any area not listed gets the cloud label.
         */
        private int areaLabel(HealthPanelPresenter.Area area) {
            switch (area) {
                case ORDER_FLOW: return R.string.kds_area_flow;
                case TIMELINESS: return R.string.kds_area_timeliness;
                case WIFI: return R.string.kds_link_wifi;
                case LOCAL_NETWORK: return R.string.kds_link_local;
                case INTERNET: return R.string.kds_link_internet;
                case CLOUD:
                default: return R.string.kds_link_cloud;
            }
        }

        // ─── state words ────────────────────────────────────────────────────────────

        /** A row's state word: service rows are worded by {@link AndonWords}, connection rows by
         *  {@link #linkWord}. */
        private String stateWord(HealthPanelPresenter.Row row, long nowMs) {
            // Service words depend on store data and the current time, and connection words depend
            // only on area and level.
            switch (row.area) {
                case ORDER_FLOW:
                    return AndonWords.flow(activity, store, row.level, nowMs);
                case TIMELINESS:
                    return AndonWords.timeliness(activity, store, row.level, nowMs);
                case WIFI:
                case LOCAL_NETWORK:
                case INTERNET:
                case CLOUD:
                default:
                    return activity.getString(linkWord(row));
            }
        }

        private int linkWord(HealthPanelPresenter.Row row) {
            // UNKNOWN is decided before the area switch, so it never falls through to a none, stop
            // or down word.
            if (row.level == AndonLevel.UNKNOWN) return R.string.kds_link_unknown_word;
            switch (row.area) {
                case WIFI:
                    // Wi-Fi has three words: OK gives ok, WARN gives weak, and any other level
                    // such as STOP gives none.
                    return row.level == AndonLevel.OK ? R.string.kds_wifi_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_wifi_weak : R.string.kds_wifi_none;
                case CLOUD:
                    // Cloud has no warning word, so WARN and STOP both give the stop word.
                    return row.level == AndonLevel.OK ? R.string.kds_cloud_ok : R.string.kds_cloud_stop;
                case LOCAL_NETWORK:
                case INTERNET:
                default:
                    // Local network and internet share one wording: OK is up, WARN is slow, and
                    // anything else is down.
                    return row.level == AndonLevel.OK ? R.string.kds_link_up
                            : row.level == AndonLevel.WARN ? R.string.kds_link_slow : R.string.kds_link_down;
            }
        }

        // ─── meaning lines ──────────────────────────────────────────────────────────

        private IndicatorStatusTable.Indicator indicatorFor(HealthPanelPresenter.Area area) {
            // CLOUD and default share a branch, so an unlisted area reads the cloud indicator.
            switch (area) {
                case WIFI: return IndicatorStatusTable.Indicator.WIFI;
                case LOCAL_NETWORK: return IndicatorStatusTable.Indicator.LOCAL_NETWORK;
                case INTERNET: return IndicatorStatusTable.Indicator.INTERNET;
                case CLOUD:
                default: return IndicatorStatusTable.Indicator.CLOUD;
            }
        }

        private String meaning(HealthPanelPresenter.Row row, long nowMs) {
            // A connection row's UNKNOWN is split by the table's reason into "not checked because
            // an earlier link is down" and a plain unknown. Service rows are unaffected.
            if (!HealthPanelPresenter.isService(row.area) && row.level == AndonLevel.UNKNOWN) {
                // The reason must equal the literal text exactly. Any other reason, or a null one,
                // gives the plain unknown line, because equals is called on the literal.
                String reason = table.getReason(indicatorFor(row.area), nowMs);
                return activity.getString("Not checked: an earlier link is down".equals(reason)
                        ? R.string.kds_health_not_checked : R.string.kds_health_unknown);
            }
            // Connection rows reach this switch only at levels other than UNKNOWN, but the
            // timeliness branch still has to handle UNKNOWN itself.
            switch (row.area) {
                case ORDER_FLOW:
                    return flowMeaning(row.level, nowMs);
                case TIMELINESS:
                    return activity.getString(row.level == AndonLevel.UNKNOWN ? R.string.kds_health_time_unknown
                            : row.level == AndonLevel.STOP ? R.string.kds_health_time_stop
                            : row.level == AndonLevel.WARN ? R.string.kds_health_time_warn
                            : R.string.kds_health_time_ok);
                case WIFI:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_wifi_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_health_wifi_warn
                            : R.string.kds_health_wifi_stop);
                case LOCAL_NETWORK:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_local_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_health_local_warn
                            : R.string.kds_health_local_stop);
                case INTERNET:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_internet_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_health_internet_warn
                            : R.string.kds_health_internet_stop);
                case CLOUD:
                default:
                    // Like the cloud word, every cloud level other than OK gets the stop meaning.
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_cloud_ok
                            : R.string.kds_health_cloud_stop);
            }
        }

        /**
         * Two lines are formatted with store data: STOP takes the open-order count, so three
         * orders fill the count in as 3, and WARN takes the minutes since the last arrival from
         * AndonWords.
         */
        private String flowMeaning(AndonLevel level, long nowMs) {
            switch (level) {
                case STOP:
                    return activity.getString(R.string.kds_health_flow_stop, store.getOrders().size());
                case UNKNOWN:
                    // A queue that has never been fetched reads as not monitoring yet, and any
                    // other UNKNOWN freshness reads as plain unknown.
                    return activity.getString(store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED
                            ? R.string.kds_health_flow_not_monitoring : R.string.kds_health_flow_unknown);
                case OFF:
                    return activity.getString(R.string.kds_health_flow_off);
                case WARN:
                    return activity.getString(R.string.kds_health_flow_warn, AndonWords.minutesSinceLastArrival(store, nowMs));
                case OK:
                default:
                    return activity.getString(R.string.kds_health_flow_ok);
            }
        }

        // ─── action lines ───────────────────────────────────────────────────────────

        private String action(HealthPanelPresenter.Row row) {
            // An UNKNOWN connection row gets one shared action line.
            if (!HealthPanelPresenter.isService(row.area) && row.level == AndonLevel.UNKNOWN) {
                // The area switch below therefore never sees a connection row at UNKNOWN.
                return activity.getString(R.string.kds_act_unknown);
            }
            switch (row.area) {
                case ORDER_FLOW:
                    switch (row.level) {
                        case STOP:
                            // A separate action when every open order is already delivered.
                            return activity.getString(store.everyOpenOrderIsDelivered()
                                    ? R.string.kds_health_flow_act_stop_delivery : R.string.kds_health_flow_act_stop);
                        case UNKNOWN:
                            // Before the first fetch, the UNKNOWN order-flow row shows the same
                            // action as OK, and the unknown action is used only after data has
                            // been fetched.
                            return activity.getString(store.getFreshness() == QueueStore.Freshness.NEVER_FETCHED
                                    ? R.string.kds_health_flow_act_ok : R.string.kds_health_flow_act_unknown);
                        case WARN:
                            return activity.getString(R.string.kds_health_flow_act_warn);
                        case OK:
                        case OFF:
                        default:
                            // OFF shares the OK action, so a switched-off flow asks for nothing.
                            return activity.getString(R.string.kds_health_flow_act_ok);
                    }
                case TIMELINESS:
                    return activity.getString(row.level == AndonLevel.UNKNOWN ? R.string.kds_health_time_act_unknown
                            : row.level == AndonLevel.STOP ? R.string.kds_health_time_act_stop
                            : row.level == AndonLevel.WARN ? R.string.kds_health_time_act_warn
                            : R.string.kds_health_time_act_ok);
                case WIFI:
                    // Connection rows at OK reuse the order-flow OK action string, and only WARN
                    // and worse get link-specific actions.
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_act_wifi_warn : R.string.kds_act_wifi_stop);
                case LOCAL_NETWORK:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_act_local_warn : R.string.kds_act_local_stop);
                case INTERNET:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : row.level == AndonLevel.WARN ? R.string.kds_act_internet_warn : R.string.kds_act_internet_stop);
                case CLOUD:
                default:
                    return activity.getString(row.level == AndonLevel.OK ? R.string.kds_health_flow_act_ok
                            : R.string.kds_act_cloud_stop);
            }
        }

        // ─── tiny helpers ───────────────────────────────────────────────────────────

        private int color(int res) {
            // Resolves the color through ContextCompat against the activity's current theme and
            // configuration.
            return ContextCompat.getColor(activity, res);
        }

        private int dimen(int res) {
            // Returns whole pixels, as used for the margins in addGroup and addRow.
            return activity.getResources().getDimensionPixelSize(res);
        }
    }
}
