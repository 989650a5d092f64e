/*
 * Shows a modal sheet that reports what this station is signed into and whether it is open, then
 * walks the clerk through confirming and approving a change of that state with an admin code. The
 * static entry point builds an untitled dialog and hands it to a Controller, which swaps the
 * dialog's contents between three layouts: the station facts, the question, and the code entry.
 * Which action, status line and warning appear are decided by StationPresenter; the controller
 * only draws them. The admin code goes to the vendor API on the write thread, and the answer is
 * handled back on the UI thread. On success the new state is stored and the caller is told; on
 * failure a message is shown. A sending flag shared by all three faces blocks a second submission
 * while one is in flight.
 */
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

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.station.StationState;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

/**
 * The station sheet: what this station is signed into, where it stands, and
 * the one function that moves it — open or close.
 *
 * <p>The decisions are {@link StationPresenter}'s: this collects facts, asks
 * the presenter, and draws what comes back.
 */
public class StationSheet {

    /** Fired when the station has changed, so the caller can carry that away. */
    public interface OnChanged {
        /**
         * Called on the UI thread after the new state has been stored and the dialog dismissed, so
         * the caller reads the updated station.
         */
        void stationChanged();
    }

    /**
     * Never instantiated; the static entry point is the only way in.
     */
    private StationSheet() {
    }

    /** Shows the sheet. {@code onChanged} comes back when the station moves. */
    public static void show(Activity activity, QueueStore store, OnChanged onChanged) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the sheet do not dismiss it, so a stray touch cannot drop a half-typed code
        // or an open question.
        dialog.setCanceledOnTouchOutside(false);
        // Each showing gets its own Controller, so the sending flag always starts false.
        new Controller(activity, dialog, store, onChanged).start();
    }

    /**
     * Owns the three faces the sheet wears — the station, the question, the
     * admin code — by swapping one dialog's contents.
     */
    private static final class Controller {

        private final Activity activity;
        private final Dialog dialog;
        private final QueueStore store;
        private final OnChanged onChanged;
        /**
         * True from an accepted submit until landed or failed runs, so the button and the keyboard
         * action cannot both send.
         */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueStore store, OnChanged onChanged) {
            this.activity = activity;
            this.dialog = dialog;
            this.store = store;
            this.onChanged = onChanged;
        }

        void start() {
            // Content is set before the dialog is shown, so its first frame already has the
            // station face.
            renderStation();
            dialog.show();
        }

        /**
         * Runs on every face swap, because setContentView replaces the view and the fixed width
         * and wrapped height are reapplied each time. With no window, the content is set but not
         * sized.
         */
        private void setContent(View view, int widthRes) {
            dialog.setContentView(view);
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(activity.getResources().getDimensionPixelSize(widthRes),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // -------- the station, what it is --------

        private void renderStation() {
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_station, null);
            setContent(view, R.dimen.kds_sheet_narrow);
            // The holders are read afresh on each render, so cancelling back from the question
            // shows the current state.
            StationState state = StationHolder.get();
            Session session = SessionHolder.get();

            LinearLayout rows = view.findViewById(R.id.stationRows);
            rows.removeAllViews();
            // A missing session leaves these rows with empty values rather than hiding them.
            addRow(rows, R.string.kds_station_company,
                    session == null ? "" : session.getCompanyName());
            addRow(rows, R.string.kds_station_event,
                    session == null ? "" : session.getEventName());
            addRow(rows, R.string.kds_station_location,
                    session == null ? "" : session.getLocationName());
            addRow(rows, R.string.kds_station_clerk, clerkLine(session));
            addRow(rows, R.string.kds_station_status, activity.getString(statusText(state)));
            // The open-order count is simply the size of the store's order list.
            addRow(rows, R.string.kds_station_open_orders, String.valueOf(store.getOrders().size()));

            view.findViewById(R.id.stationClose).setOnClickListener(v -> dialog.dismiss());

            // The button offers the station's own function — close while
            // open, reopen while closed — and is muted when neither is allowed.
            Button action = view.findViewById(R.id.stationAction);
            TextView lockNote = view.findViewById(R.id.stationLockNote);
            StationPresenter.Action shown = StationPresenter.action(state);
            // Only CLOSE and OPEN can act. Any other action falls to the last branch: it is styled
            // like reopen but disabled, faded to 0.4 alpha, and the lock note is shown.
            boolean canAct = shown == StationPresenter.Action.CLOSE || shown == StationPresenter.Action.OPEN;
            if (shown == StationPresenter.Action.CLOSE) {
                action.setText(R.string.kds_station_close);
                action.setBackgroundResource(R.drawable.bg_button_danger);
                action.setTextColor(color(R.color.kds_alert_text));
            } else if (shown == StationPresenter.Action.OPEN) {
                action.setText(R.string.kds_station_reopen);
                action.setBackgroundResource(R.drawable.bg_button_ink);
                action.setTextColor(color(R.color.kds_paper));
            } else {
                action.setText(R.string.kds_station_reopen);
                action.setBackgroundResource(R.drawable.bg_button_ink);
                action.setTextColor(color(R.color.kds_paper));
            }
            action.setEnabled(canAct);
            action.setAlpha(canAct ? 1f : 0.4f);
            lockNote.setVisibility(canAct ? View.GONE : View.VISIBLE);
            // The direction is captured now and passed through the question and the code entry, so
            // all three faces agree on open versus close.
            boolean closing = shown == StationPresenter.Action.CLOSE;
            action.setOnClickListener(v -> renderAsk(closing));

            // Switching clerk closes the sheet and signs the clerk out.
            view.findViewById(R.id.stationSwitchClerk).setOnClickListener(v -> {
                // The sheet is dismissed before sign-out starts, so it does not linger over
                // whatever sign-out shows.
                dialog.dismiss();
                AppMenuSheet.signOutClerk(activity);
            });
        }

        /**
         * With no session this is empty. A non-admin gets the bare clerk name. An admin's name is
         * formatted into the admin-suffix string.
         */
        private String clerkLine(Session session) {
            if (session == null) {
                return "";
            }
            if (!session.isAdmin()) {
                return session.getClerkName();
            }
            return activity.getString(R.string.kds_station_admin_suffix, session.getClerkName());
        }

        private int statusText(StationState state) {
            // Ops-closed and closed-here get their own strings; every other status line reads as
            // open.
            switch (StationPresenter.statusLine(state)) {
                case CLOSED_BY_OPS: return R.string.kds_station_state_server;
                case CLOSED_HERE:   return R.string.kds_station_state_local;
                default:            return R.string.kds_station_state_open;
            }
        }

        /**
         * Each fact adds two children, its row and a hairline, so the six facts add twelve views,
         * with a rule after the last row too.
         */
        private void addRow(LinearLayout host, int labelRes, String value) {
            View row = LayoutInflater.from(activity).inflate(R.layout.item_station_row, host, false);
            ((TextView) row.findViewById(R.id.stationRowLabel)).setText(labelRes);
            ((TextView) row.findViewById(R.id.stationRowValue)).setText(value);
            host.addView(row);
            // A hairline between the facts.
            android.view.View rule = new android.view.View(activity);
            rule.setBackgroundColor(color(R.color.kds_field));
            // The rule is full width, and its height comes from the hairline dimension.
            host.addView(rule, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_hairline)));
        }

        // -------- the question being asked --------

        private void renderAsk(boolean closing) {
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_station_ask, null);
            setContent(view, R.dimen.kds_sheet_narrow);

            ((TextView) view.findViewById(R.id.askTitle)).setText(
                    closing ? R.string.kds_station_close_title : R.string.kds_station_open_title);
            ((TextView) view.findViewById(R.id.askBody)).setText(
                    closing ? R.string.kds_station_close_body : R.string.kds_station_open_body);

            // Warns about orders still open, when the presenter says so.
            int open = store.getOrders().size();
            View warn = view.findViewById(R.id.askWarn);
            // The presenter decides from the station state and the open count. For example, with 3
            // open orders the plural string is chosen for 3 and formatted with 3.
            if (StationPresenter.warnsAboutOpenOrders(StationHolder.get(), open)) {
                warn.setVisibility(View.VISIBLE);
                // The warning panel wears the STOP andon background.
                warn.setBackground(new AndonStyler(activity).background(AndonLevel.STOP, 18f));
                ((TextView) view.findViewById(R.id.askWarnHead)).setText(
                        activity.getResources().getQuantityString(
                                R.plurals.kds_station_still_open, open, open));
                ((TextView) view.findViewById(R.id.askWarnSub)).setText(
                        store.everyOpenOrderIsDelivered()
                                ? R.string.kds_station_still_open_sub_delivery
                                : R.string.kds_station_still_open_sub);
            } else {
                warn.setVisibility(View.GONE);
            }

            Button confirm = view.findViewById(R.id.askConfirm);
            confirm.setText(closing ? R.string.kds_station_close_confirm : R.string.kds_station_open_confirm);
            // Closing fills red; opening uses the plain ink button.
            confirm.setBackgroundResource(closing ? R.drawable.bg_button_danger_fill : R.drawable.bg_button_ink);
            // The confirm button's text colour follows the direction: alert ink when closing,
            // paper when opening.
            confirm.setTextColor(color(closing ? R.color.kds_alert_ink : R.color.kds_paper));

            TextView message = view.findViewById(R.id.askMessage);
            // Confirm moves on to the admin code. Cancel rebuilds the station face, which re-reads
            // the state.
            confirm.setOnClickListener(v -> renderApprove(closing));
            view.findViewById(R.id.askCancel).setOnClickListener(v -> renderStation());

            // The question face starts with an empty message line.
            message.setText("");
        }

        // -------- the admin code --------

        private void renderApprove(boolean closing) {
            // This reuses the void-approval layout, with its subtitle replaced by the station
            // text.
            View view = LayoutInflater.from(activity).inflate(R.layout.sheet_void_approve, null);
            setContent(view, R.dimen.kds_sheet_narrow);
            ((TextView) view.findViewById(R.id.approveSub)).setText(R.string.kds_station_approve_sub);

            EditText code = view.findViewById(R.id.approveCode);
            TextView message = view.findViewById(R.id.approveMessage);
            Button go = view.findViewById(R.id.approveGo);
            // The button and the keyboard action feed submit the same trimmed code; the sending
            // guard turns a second trigger into a no-op.
            go.setOnClickListener(v -> submit(closing, code.getText().toString().trim(), message, go));
            code.setOnEditorActionListener((t, actionId, event) -> {
                submit(closing, code.getText().toString().trim(), message, go);
                // Every editor action is consumed, whatever its action id.
                return true;
            });
            // Cancel returns to the question in the same direction.
            view.findViewById(R.id.approveCancel).setOnClickListener(v -> renderAsk(closing));
        }

        private void submit(boolean closing, String adminCode, TextView message, Button go) {
            if (sending) {
                return;
            }
            // A code that trims to nothing, such as three spaces, is stopped here without a
            // network call, and the button stays enabled.
            if (adminCode.isEmpty()) {
                // An empty code gets the same line as a refused one.
                message.setText(R.string.kds_station_refused);
                return;
            }
            // The flag is set before the background work starts, so a repeat tap during the call
            // returns at the first check.
            sending = true;
            go.setEnabled(false);
            go.setAlpha(0.5f);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(R.string.kds_void_sending);

            // The request carries the signed-in clerk's id alongside the admin code.
            long userId = DetailActivity.clerkId();
            KdsLog.info("station", closing ? "shutting the station down" : "opening the station");
            // The vendor call runs off the UI thread, and its result or exception is marshalled
            // back with post.
            Writes.onWriteThread(() -> {
                try {
                    StationState state = VendorApiHolder.get(activity).setStation(closing, adminCode, userId);
                    // landed and failed touch views and the station holder, so they must run on
                    // the UI thread.
                    post(() -> landed(state));
                } catch (Exception e) {
                    post(() -> failed(e, message, go));
                }
            });
        }

        /** The server agreed — the station moves and the caller is told. */
        private void landed(StationState state) {
            // The state is stored before the callback fires, so the caller sees the station
            // already moved.
            sending = false;
            StationHolder.set(state);
            KdsLog.info("station", "now " + state.getStatus());
            dialog.dismiss();
            // The callback is optional; without one, the dialog simply closes.
            if (onChanged != null) {
                onChanged.stationChanged();
            }
        }

        /**
         * Clears the flag and re-enables the button so the clerk can retry, then picks a message
         * by exception type. StationRefused shows refused, StationServerClosed shows server
         * locked, and anything else, including network errors, shows unreachable.
         */
        private void failed(Exception e, TextView message, Button go) {
            sending = false;
            go.setEnabled(true);
            go.setAlpha(1f);
            message.setTextColor(color(R.color.kds_alert_text));
            if (e instanceof VendorApi.StationRefused) {
                message.setText(R.string.kds_station_refused);
            } else if (e instanceof VendorApi.StationServerClosed) {
                message.setText(R.string.kds_station_server_locked);
            } else {
                message.setText(R.string.kds_station_unreachable);
            }
            KdsLog.warn("station", "the change did not take", e);
        }

        private void post(Runnable r) {
            activity.runOnUiThread(r);
        }

        /**
         * The colour is resolved against the activity, so theme-dependent colour resources follow
         * its theme.
         */
        private int color(int res) {
            return ContextCompat.getColor(activity, res);
        }
    }
}
