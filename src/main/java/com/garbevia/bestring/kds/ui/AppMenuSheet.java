/*
 * Builds the menu dialogs shown from the queue and sign-in screens and carries out the sign-out
 * flows. Both menus inflate one layout through sheet() and append rows with addRow, and each row's
 * action dismisses the menu before opening the next sheet or running its step. Company sign-out
 * clears the station binding and then runs clerk sign-out, which wipes the session, undo tray,
 * station, queue and saved snapshot before returning to sign-in. The health row's text comes from
 * StripPresenter's worst area, mapped to localized area and severity words.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueSnapshotStore;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.signin.SignInActivity;
import com.garbevia.bestring.kds.station.StationHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.Collections;

public class AppMenuSheet {

    private AppMenuSheet() {
    }

    /** Health, station, help, display, clerk and company sign-out rows. */
    public static void show(final Activity activity, final QueueStore store) {
        // Rows appear in the order addRow is called, since each one is appended to menuRows.
        final Dialog dialog = sheet(activity);
        LinearLayout rows = dialog.findViewById(R.id.menuRows);
        // The session may be null; the two sign-out rows then show an empty value but still
        // respond to taps.
        Session session = SessionHolder.get();
        // One timestamp is taken so the health summary is judged at a single instant.
        final long now = System.currentTimeMillis();

        addRow(activity, rows, activity.getString(R.string.kds_menu_health),
                healthSummary(activity, store, now), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each row dismisses this menu first, so the next sheet replaces it
                        // instead of stacking over it.
                        dialog.dismiss();
                        HealthSheet.show(activity, store);
                    }
                });
        addRow(activity, rows, activity.getString(R.string.kds_menu_station),
                stationWord(activity), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The change callback only logs; this menu is already gone and is not
                        // rebuilt.
                        StationSheet.show(activity, store, new StationSheet.OnChanged() {
                            @Override
                            public void stationChanged() {
                                KdsLog.info("menu", "station changed from the menu");
                            }
                        });
                    }
                });
        addRow(activity, rows, activity.getString(R.string.kds_menu_help), "", false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        HelpSheet.show(activity, store);
                    }
                });
        addRow(activity, rows, activity.getString(R.string.kds_menu_display),
                activity.getString(ThemeMode.label(ThemeMode.get(activity))), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Moves from the current theme to the next one; the new label only shows
                        // the next time a menu opens.
                        ThemeMode.set(activity, ThemeMode.next(ThemeMode.get(activity)));
                    }
                });
        // The sign-out rows pass danger=true, which gives them the alert background and text
        // colour.
        addRow(activity, rows, activity.getString(R.string.kds_menu_sign_out),
                session == null ? "" : session.getClerkName(), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Clerk sign-out runs at once with no confirmation, unlike company
                        // sign-out, which goes through confirmSignOutCompany.
                        signOutClerk(activity);
                    }
                });
        addRow(activity, rows, activity.getString(R.string.kds_menu_sign_out_company),
                session == null ? "" : session.getCompanyName(), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        confirmSignOutCompany(activity);
                    }
                });
        dialog.show();
    }

    /** Sign-in screen menu: health, help and, once bound, company sign-out. */
    public static void showSignInMenu(final Activity activity) {
        // Same dialog shell as the main menu, but with no station, display or clerk rows.
        final Dialog dialog = sheet(activity);
        LinearLayout rows = dialog.findViewById(R.id.menuRows);
        // No store is passed in, so the shared QueueHolder store backs the health and help rows.
        final QueueStore store = QueueActivity.QueueHolder.store();
        addRow(activity, rows, activity.getString(R.string.kds_menu_health),
                healthSummary(activity, store, System.currentTimeMillis()), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        HealthSheet.show(activity, store);
                    }
                });
        addRow(activity, rows, activity.getString(R.string.kds_menu_help), "", false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        HelpSheet.show(activity, store);
                    }
                });
        // The company name may be null even when bound, and then shows as empty; the row itself is
        // added only when the credentials report a binding.
        String company = VendorApiHolder.credentials(activity).getBoundCompanyName();
        if (VendorApiHolder.credentials(activity).isBound()) {
            addRow(activity, rows, activity.getString(R.string.kds_menu_sign_out_company),
                    company == null ? "" : company, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            confirmSignOutCompany(activity);
                        }
                    });
        }
        dialog.show();
    }

    /**
     * Builds an untitled dialog from sheet_menu with a transparent window background so the
     * layout's own background shows.
     */
    private static Dialog sheet(final Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.sheet_menu, null);
        dialog.setContentView(view);
        // getWindow can be null; in that case the default size and background stay.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width);
            // Fixed width from kds_sheet_width; the height follows the content.
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        ((Button) view.findViewById(R.id.menuClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Only the positive button acts; cancel passes a null listener and just closes the alert.
     */
    static void confirmSignOutCompany(final Activity activity) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.kds_sign_out_company_title)
                .setMessage(R.string.kds_sign_out_company_body)
                .setNegativeButton(R.string.kds_cancel, null)
                .setPositiveButton(R.string.kds_sign_out_company_confirm,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface d, int which) {
                                signOutCompany(activity);
                            }
                        })
                .show();
    }

    /** Company confirmed: the station binding goes, then the clerk session. */
    static void signOutCompany(Activity activity) {
        // The binding goes first because signOutClerk ends by leaving this screen for sign-in.
        VendorApiHolder.credentials(activity).clearStationBinding();
        signOutClerk(activity);
    }

    /**
     * Clears the session, undo tray, station, queue store and its snapshot on disk so the next
     * clerk does not see the previous one's orders, even after a restart, then returns to sign-in.
     */
    static void signOutClerk(Activity activity) {
        KdsLog.info("menu", "clerk signed out");
        // In-memory state is wiped before any navigation, so the sign-in screen starts with no
        // session, undo items, station or queued orders.
        SessionHolder.clear();
        UndoTray.clear();
        StationHolder.clear();
        QueueActivity.QueueHolder.store().clear();
        // A fetch time of 0 is nothing to restore.
        try (QueueSnapshotStore snapshots = new QueueSnapshotStore(activity)) {
            snapshots.save(Collections.emptyList(), 0);
        }
        // Already on sign-in, so it is restarted in place instead of launching another copy.
        if (activity instanceof SignInActivity) {
            ((SignInActivity) activity).restartSignIn();
            return;
        }
        // CLEAR_TOP closes any activities above an existing sign-in instance, and finish() removes
        // this one.
        activity.startActivity(new Intent(activity, SignInActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }

    private static String stationWord(Activity activity) {
        // Any status other than the two closed cases reads as open.
        switch (StationPresenter.statusLine(StationHolder.get())) {
            case CLOSED_BY_OPS:
                return activity.getString(R.string.kds_station_word_ops);
            case CLOSED_HERE:
                return activity.getString(R.string.kds_station_word_closed);
            default:
                return activity.getString(R.string.kds_station_open);
        }
    }

    /** The worst area's name and severity, or "normal" when nothing needs attention. */
    private static String healthSummary(Activity activity, QueueStore store, long nowMs) {
        StripPresenter strip = new StripPresenter(NetworkMonitor.table(),
                new QueueStoreFacts(store));
        StripPresenter.Area worst = strip.worstArea(nowMs);
        // OFF is treated like OK, so an OFF worst area yields the normal text rather than a
        // warning summary.
        if (worst.level == AndonLevel.OK || worst.level == AndonLevel.OFF) {
            return activity.getString(R.string.kds_health_normal);
        }
        // For example, a worst area of TIMELINESS at STOP combines the timeliness name with the
        // stopped severity.
        return activity.getString(R.string.kds_health_summary,
                areaName(activity, worst.name), severity(activity, worst.level));
    }

    private static String areaName(Activity activity, StripPresenter.AreaName name) {
        switch (name) {
            case ORDER_FLOW:
                return activity.getString(R.string.kds_area_flow);
            case TIMELINESS:
                return activity.getString(R.string.kds_area_timeliness);
            default:
                // Any area other than order flow or timeliness is named the connection area.
                return activity.getString(R.string.kds_area_connection);
        }
    }

    private static String severity(Activity activity, AndonLevel level) {
        switch (level) {
            case STOP:
                return activity.getString(R.string.kds_severity_stopped);
            case UNKNOWN:
                return activity.getString(R.string.kds_severity_unknown);
            default:
                // Any level other than STOP or UNKNOWN, such as WARN, reads as needing attention;
                // healthSummary never passes OK or OFF here.
                return activity.getString(R.string.kds_severity_attention);
        }
    }

    private static void addRow(Activity activity, LinearLayout rows, String label, String value,
                               boolean danger, View.OnClickListener onClick) {
        // Inflated against rows for its layout params but not attached; addView attaches it below
        // with explicit params.
        View row = LayoutInflater.from(activity).inflate(R.layout.item_menu_row, rows, false);
        TextView labelView = row.findViewById(R.id.menuRowLabel);
        TextView valueView = row.findViewById(R.id.menuRowValue);
        labelView.setText(label);
        valueView.setText(value);
        if (danger) {
            row.setBackgroundResource(R.drawable.bg_menu_row_danger);
            // Danger rows recolour only the label; the value keeps the layout's colour.
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.kds_alert_text));
        }
        if (onClick == null) {
            row.setAlpha(0.45f); // rows without an action render dimmed and do not respond
        } else {
            row.setOnClickListener(onClick);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only rows after the first get a top margin, so spacing falls between rows and never
        // above the first one.
        if (rows.getChildCount() > 0) {
            params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
        }
        rows.addView(row, params);
    }

    /**
     * Answers StripPresenter.Facts from a queue store, and reads the clock inside each method, so
     * successive calls in one evaluation can see slightly different instants.
     */
    private static final class MenuFacts implements StripPresenter.Facts {
        private final QueueStore store;

        MenuFacts(QueueStore store) {
            this.store = store;
        }

        @Override
        public boolean isStationOpen() {
            // Station openness comes from StationHolder, not from the store this instance holds.
            return StationHolder.get().isOpen();
        }

        @Override
        public int openOrderCount() {
            return store.getOrders().size();
        }

        @Override
        public int minutesSinceLastArrival() {
            // Uses Chrome's helpers at the current time, not a time handed in by the caller.
            return Chrome.minutesSinceLastArrival(store, System.currentTimeMillis());
        }

        @Override
        public long oldestOpenMs() {
            return Chrome.oldestOpenMs(store, System.currentTimeMillis());
        }

        @Override
        public TimelinessPresenter.Level worstTimeliness() {
            return TimelinessPresenter.worst(store.getOrders(), System.currentTimeMillis());
        }
    }
}
