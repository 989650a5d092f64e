/*
 * Runs a station's step-by-step sign-in and acts as the view for SignInPresenter. The presenter
 * holds the step and the chosen company, event, clerk and location. The activity renders each step
 * and sends the two text fields to the presenter on a worker thread. The presenter's answers come
 * back through the onMain() wrapper, which hops to the main thread and, except on success,
 * re-opens the form. The `submitting` flag links onSubmit and reEnable so only one request is in
 * flight at a time. While the screen is resumed, a main-looper ticker repaints a health lamp from
 * StripPresenter and triggers network probes on a slower cadence.
 */
package com.garbevia.bestring.kds.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbevia.bestring.kds.BuildConfig;
import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.telemetry.CrashReporting;
import com.garbevia.bestring.kds.ui.AndonLevel;
import com.garbevia.bestring.kds.ui.AppMenuSheet;
import com.garbevia.bestring.kds.ui.HealthSheet;
import com.garbevia.bestring.kds.ui.QueueActivity;
import com.garbevia.bestring.kds.ui.QueueStoreFacts;
import com.garbevia.bestring.kds.ui.StripPresenter;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.List;

/**
 * The sign-in screen. Walks the station through company, event, clerk and location steps;
 * a station that is already bound starts at the clerk step. Also shows a health lamp
 * derived from the network status strip.
 */
public class SignInActivity extends AppCompatActivity implements SignInPresenter.View {

    /**
     * Re-probe the network at most this often while the screen is up (ms). The lamp itself
     * is repainted every 2 s; the probe cycle only re-runs when this much time has elapsed.
     */
    private static final long LAMP_REPROBE_MS = 30_000L;

    /**
     * Holds the step and the selections made so far; showStep and breadcrumb read it.
     * restartSignIn swaps in a new instance, which discards every earlier selection.
     */
    private SignInPresenter presenter;

    // ── chrome ──
    private TextView navbarId;
    private View appMenu;

    // ── the brand lockup and its succeeding content ──
    private ImageView brandMark;
    private TextView wordmark;
    private TextView headline;
    private TextView bound;             // the bound chip showing the path already walked
    private LinearLayout formColumn;    // label + field + button, kept together
    private TextView label1;
    private EditText field1;
    private TextView label2;
    private EditText field2;
    private Button submit;
    private TextView error;
    private View working;
    private TextView workingLabel;
    private LinearLayout choices;       // filled with rows on the picker steps
    private TextView build;

    // ── the health lamp (read-only derivation from the strip) ──
    private View lamp;
    private View lampGlyph;
    private TextView lampWord;
    private StripPresenter strip;
    private AndonStyler styler;

    /**
     * True from the moment onSubmit starts a request until reEnable runs. It is only read and
     * written on the main thread, and onSubmit returns early while it is set, so a double tap or a
     * repeated Enter cannot start a second request.
     */
    private boolean submitting;

    /** Re-runs the network cycle and repaints the lamp while the screen is up. */
    private final Handler lampTicker = new Handler(Looper.getMainLooper());

    /**
     * Timestamp of the last probe, so the tick can re-probe on the slow cadence of
     * {@link #LAMP_REPROBE_MS} while still repainting on the fast one.
     */
    private long lampProbedAtMs;

    /**
     * Posted by onResume and reposting itself every 2 s until onPause removes it. Example: probed
     * at t=0, the ticks at 2 s, 4 s … 28 s only repaint; at t=30 s the gap reaches 30000 ms, so a
     * cycle starts and the timestamp resets, giving one probe per 15 ticks.
     */
    private final Runnable lampTick = new Runnable() {
        @Override public void run() {
            // Wall-clock time, the same base that onResume uses when it sets lampProbedAtMs.
            final long now = System.currentTimeMillis();
            // Re-probe on the slow clock.
            if (now - lampProbedAtMs >= LAMP_REPROBE_MS) {
                lampProbedAtMs = now;
                // paintLamp below reads whatever the status table holds at this moment, so this
                // cycle's outcome may only appear on a later tick.
                NetworkMonitor.runCycleAsync(SignInActivity.this);
            }
            paintLamp();
            // Repaint on the fast clock.
            lampTicker.postDelayed(this, 2_000);
        }
    };

    /**
     * Finds every view, builds the lamp sources and the presenter, and wires both submit paths
     * before routing. routeToFirstStep must run last, because showStep touches all of these views
     * and the presenter.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // The screen must not sleep while the station is in use.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        navbarId = findViewById(R.id.navbarId);
        appMenu = findViewById(R.id.appMenu);
        appMenu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AppMenuSheet.showSignInMenu(SignInActivity.this); }
        });

        brandMark = findViewById(R.id.brandMark);
        wordmark = findViewById(R.id.wordmark);
        headline = findViewById(R.id.headline);
        bound = findViewById(R.id.bound);
        formColumn = findViewById(R.id.formColumn);
        label1 = findViewById(R.id.label1);
        field1 = findViewById(R.id.field1);
        label2 = findViewById(R.id.label2);
        field2 = findViewById(R.id.field2);
        submit = findViewById(R.id.submit);
        error = findViewById(R.id.error);
        working = findViewById(R.id.working);
        workingLabel = findViewById(R.id.workingLabel);
        choices = findViewById(R.id.choices);
        build = findViewById(R.id.build);

        lamp = findViewById(R.id.lamp);
        lampGlyph = findViewById(R.id.lampGlyph);
        lampWord = findViewById(R.id.lampWord);
        styler = new AndonStyler(this);
        // Built once per activity from the shared network status table and the queue's store, so
        // the lamp reflects the same data that the queue screen and HealthSheet use.
        strip = new StripPresenter(NetworkMonitor.table(), new QueueStoreFacts(QueueActivity.QueueHolder.store()));
        // The lamp reads the same sources as the queue screen; tapping it opens the health sheet.
        lamp.setVisibility(View.VISIBLE);
        lamp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { HealthSheet.show(SignInActivity.this, QueueActivity.QueueHolder.store()); }
        });

        // Fills the build line with the flavor, version name and version code. It is visible only
        // on the company step.
        build.setText(getString(R.string.kds_build_line, BuildConfig.FLAVOR, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        // Gateways.forThisBuild picks the back end, and presenterCopy supplies the localized
        // refusal messages.
        presenter = new SignInPresenter(Gateways.forThisBuild(this), presenterCopy());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onSubmit(); }
        });

        // Done, Go or Enter on the second field submits.
        field2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Accepts the Done or Go IME actions, or a hardware Enter on key-down. The event
                // is null for plain IME actions, hence the null check. A key-up Enter or a Next
                // action is not treated as a submit.
                final boolean enter = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN);
                // Returning false leaves any other action to the default handling, such as moving
                // focus.
                if (!enter) return false;
                hideKeyboard();
                onSubmit();
                return true;
            }
        });

        routeToFirstStep();
    }
    /**
     * Only replaces the intent that getIntent() returns. The step on screen and the presenter
     * state stay as they are.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The presenter gets its user-facing messages through this object. Each method resolves its
     * string resource when called, formatting in the event or location name where the resource
     * takes one.
     */
    private SignInPresenter.Copy presenterCopy() {
        return new SignInPresenter.Copy() {
            @Override public String companyRefused() { return getString(R.string.kds_err_company); }
            @Override public String clerkRefused() { return getString(R.string.kds_err_clerk); }
            @Override public String noLocationsAt(String eventName) { return getString(R.string.kds_err_no_locations, eventName); }
            @Override public String notAssignedTo(String locationName) { return getString(R.string.kds_err_not_assigned, locationName); }
            @Override public String cannotVerify() { return getString(R.string.kds_err_cannot_verify); }
            @Override public String requestRejected() { return getString(R.string.kds_err_request_rejected); }
        };
    }

    /** Restarts the sign-in flow from the first step with a fresh presenter. */
    public void restartSignIn() {
        // The new presenter starts with no selections. reEnable clears `submitting` and hides
        // progress, so the form can be used again even if a request was running when the restart
        // came.
        presenter = new SignInPresenter(Gateways.forThisBuild(this), presenterCopy());
        reEnable();
        clearError();
        field1.setText("");
        field2.setText("");
        routeToFirstStep();
    }

    /**
     * A bound station restores its company, event and location and goes straight to the
     * clerk step; an unbound one starts at the company step.
     */
    private void routeToFirstStep() {
        // A bound station has a company, event and location already saved from an earlier accepted
        // enrolment.
        CredentialStore store = VendorApiHolder.credentials(this);
        if (store.isBound()) {
            // The restored company and event are needed before showStep(CLERK), which reads
            // getCompany() and getEvent() for the chip.
            presenter.restore(
                    store.getBoundCompanyId(), store.getBoundCompanyName(),
                    store.getBoundEventId(), store.getBoundEventName(),
                    store.getBoundLocationId(), store.getBoundLocationName());
            showStep(SignInPresenter.Step.CLERK);
        } else {
            showStep(SignInPresenter.Step.COMPANY);
        }
    }

    private void onSubmit() {
        if (submitting) return;
        submitting = true;
        clearError();

        // Only the first field is trimmed; the second is a secret and is sent exactly as typed.
        // Example: "  acme " becomes "acme", but " 1234" stays as is.
        final String first = field1.getText().toString().trim();
        final String second = field2.getText().toString();
        // Decided now on the main thread and captured by the worker. Whichever step is showing at
        // this instant picks submitCompany or submitClerk.
        final boolean companyStep = presenter.getStep() == SignInPresenter.Step.COMPANY;
        // No request starts for an empty field, so the flag is dropped at once. The message is the
        // same refusal text the presenter would use for that step.
        if (first.isEmpty() || second.isEmpty()) {
            submitting = false;
            showError(getString(companyStep ? R.string.kds_err_company : R.string.kds_err_clerk));
            return;
        }

        // Disable the button and show progress while the request is in flight.
        submit.setEnabled(false);
        submit.setAlpha(0.6f);
        workingLabel.setText(companyStep ? R.string.kds_signing_in_company
                : R.string.kds_signing_in_clerk);
        working.setVisibility(View.VISIBLE);

        // The request runs off the main thread. The presenter receives the onMain() wrapper, so
        // any callback it makes reaches the views through runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                SignInPresenter.View view = onMain();
                if (companyStep) {
                    presenter.submitCompany(first, second, view);
                } else {
                    presenter.submitClerk(first, second, view);
                }
            }
        }, "KdsSignIn").start();
    }

    /** Marshals presenter callbacks onto the main thread. */
    private SignInPresenter.View onMain() {
        // Each wrapper posts to the UI thread. showStep, showError and showUnreachable call
        // reEnable first so the form is usable again. signedIn does not, and its button stays
        // disabled while the station moves on.
        return new SignInPresenter.View() {
            @Override public void showStep(final SignInPresenter.Step step) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { reEnable(); SignInActivity.this.showStep(step); }
                });
            }
            @Override public void showError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { reEnable(); SignInActivity.this.showError(message); }
                });
            }
            @Override public void signedIn(final Session session) {
                runOnUiThread(new Runnable() {
                    @Override public void run() { SignInActivity.this.signedIn(session); }
                });
            }

            @Override
            public void showUnreachable() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        reEnable();
                        SignInActivity.this.showUnreachable();
                    }
                });
            }
        };
    }

    /**
     * Hides the keyboard using the second field's window token. If the system service is not
     * available, nothing happens.
     */
    private void hideKeyboard() {
        final InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(field2.getWindowToken(), 0);
    }

    /**
     * The reverse of the disabling step in onSubmit: it clears the flag, restores the button and
     * hides progress. The null check lets it run even if the progress view is missing from the
     * layout.
     */
    private void reEnable() {
        submitting = false;
        submit.setEnabled(true);
        submit.setAlpha(1f);
        if (working != null) working.setVisibility(View.GONE);
    }

    // ── rendering ──

    @Override public void showStep(SignInPresenter.Step step) {
        // Common resets for every step. The breadcrumb is rebuilt from the presenter's current
        // selections before the per-step layout.
        clearError();
        // The second field is cleared on every step change.
        field2.setText("");
        navbarId.setText(breadcrumb());
        appMenu.setVisibility(View.VISIBLE);
        // COMPANY and CLERK show the two-field form. EVENT and LOCATION replace it with a list of
        // tappable rows.
        switch (step) {
            case COMPANY:
                showLockup(true);
                headline.setVisibility(View.GONE);
                bound.setVisibility(View.GONE);
                showForm(R.string.kds_label_company, R.string.kds_continue);
                build.setVisibility(View.VISIBLE);
                // The first field is emptied on the company step and the clerk step, so typed text
                // never carries over between steps.
                field1.setText("");
                break;

            case EVENT:
                showLockup(false);
                // The chip shows the chosen company while the station picks an event.
                showHeadline(getString(R.string.kds_which_event), presenter.getCompany().displayName);
                showChoices(presenter.getEvents(), true);
                break;

            case CLERK:
                showLockup(false);
                // The chip joins the company display name and the event name using the separator
                // resource.
                showBoundOnly(getString(R.string.kds_dot_sep, presenter.getCompany().displayName,
                        presenter.getEvent().name));
                showForm(R.string.kds_label_clerk, R.string.kds_sign_in);
                build.setVisibility(View.GONE);
                field1.setText("");
                break;

            case LOCATION:
                showLockup(false);
                showHeadline(getString(R.string.kds_where_working),
                        getString(R.string.kds_dot_sep, presenter.getClerk().name, presenter.getEvent().name));
                showChoices(presenter.getLocations(), false);
                break;

            // Any other step keeps only the common resets above.
            default:
                break;
        }
    }

    /** The lockup is large at the company step and small on the later steps. */
    private void showLockup(boolean large) {
        // The company step gets the large mark, 76 dip text and 0.08 em spacing. Every later step
        // gets the small mark, 46 dip text and 0.10 em spacing.
        final int size = getResources().getDimensionPixelSize(large ? R.dimen.kds_mark_lg : R.dimen.kds_mark_sm);
        brandMark.getLayoutParams().width = size;
        brandMark.getLayoutParams().height = size;
        brandMark.requestLayout();
        wordmark.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, large ? 76f : 46f);
        wordmark.setLetterSpacing(large ? 0.08f : 0.10f);
    }

    private void showHeadline(String headlineText, String boundText) {
        headline.setVisibility(View.VISIBLE);
        headline.setText(headlineText);
        bound.setVisibility(View.VISIBLE);
        bound.setText(boundText);
    }

    private void showBoundOnly(String boundText) {
        headline.setVisibility(View.GONE);
        bound.setVisibility(View.VISIBLE);
        bound.setText(boundText);
    }

    private void showForm(int labelRes, int submitRes) {
        formColumn.setVisibility(View.VISIBLE);
        choices.setVisibility(View.GONE);
        label1.setText(labelRes);
        // Clears any hint left over from an earlier step, so only the label names the field.
        field1.setHint(null);
        submit.setText(submitRes);
    }

    /**
     * Rebuilds the rows on every call. removeAllViews comes first, so showing the same step twice
     * does not add duplicate rows. An empty list leaves a visible but empty column.
     */
    private void showChoices(List<SignInGateway.Choice> list, final boolean isEvent) {
        formColumn.setVisibility(View.GONE);
        build.setVisibility(View.GONE);
        choices.setVisibility(View.VISIBLE);
        choices.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (final SignInGateway.Choice item : list) {
            View row = inflater.inflate(R.layout.item_choice_row, choices, false);
            ((TextView) row.findViewById(R.id.rowEyebrow)).setText(item.eyebrow);
            ((TextView) row.findViewById(R.id.rowName)).setText(item.name);
            ((TextView) row.findViewById(R.id.rowSub)).setText(item.sub);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
            // The child count is checked before this row is added, so only the rows after the
            // first get the gap. With three choices, the top margins are 0, sp2 and sp2.
            if (choices.getChildCount() > 0) {
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // These taps run on the main thread and pass the activity itself, not the
                    // onMain wrapper, so the presenter's answer renders directly and reEnable is
                    // not called.
                    if (isEvent) presenter.pickEvent(item, SignInActivity.this);
                    else presenter.pickLocation(item, SignInActivity.this);
                }
            });
            choices.addView(row, params);
        }
    }

    /** The bound path so far, for the navbar. */
    private String breadcrumb() {
        // Returns an empty string before a company is known, the company name alone before an
        // event is chosen, and both joined once an event is set.
        if (presenter == null || presenter.getCompany() == null) return "";
        if (presenter.getEvent() == null) return presenter.getCompany().displayName;
        return getString(R.string.kds_dot_sep, presenter.getCompany().displayName,
                presenter.getEvent().name);
    }

    /**
     * Shows the message, empties the second field and focuses it. It is also used by
     * showUnreachable and by onSubmit's empty-field check.
     */
    @Override public void showError(String message) {
        error.setVisibility(View.VISIBLE);
        error.setText(message);
        // Every error empties the second field, so a rejected password or PIN is not kept, and
        // puts focus back on it.
        field2.setText("");
        field2.requestFocus();
    }

    /**
     * Shown when the server could not be reached; names the first failing link, if any.
     */
    @Override
    public void showUnreachable() {
        // Asks the table which link is failing at this moment. A null result means none is marked
        // failing, which gives the generic unreachable text.
        final IndicatorStatusTable.Indicator bad = NetworkMonitor.table().firstFailing(
                System.currentTimeMillis());
        showError(bad == null
                ? getString(R.string.kds_err_unreachable)
                : getString(R.string.kds_err_unreachable_named, linkName(bad)));
    }

    /**
     * Maps WIFI, LOCAL_NETWORK and INTERNET to their labels. Any other indicator gets the cloud
     * label.
     */
    private String linkName(IndicatorStatusTable.Indicator bad) {
        switch (bad) {
            case WIFI: return getString(R.string.kds_link_wifi);
            case LOCAL_NETWORK: return getString(R.string.kds_link_local);
            case INTERNET: return getString(R.string.kds_link_internet);
            default: return getString(R.string.kds_link_cloud);
        }
    }

    /**
     * Styles the lamp by the worst area's level. At AndonLevel.OK it shows the normal word; at any
     * other level it names that area.
     */
    private void paintLamp() {
        final long now = System.currentTimeMillis();
        final StripPresenter.Area worst = strip.worstArea(now);
        lamp.setBackground(styler.background(worst.level, 14f));
        lampGlyph.setBackground(styler.glyph(worst.level));
        lampWord.setTextColor(styler.ink(worst.level));
        lampWord.setText(worst.level == AndonLevel.OK
                ? getString(R.string.kds_lamp_normal) : areaName(worst.name));
    }

    /**
     * ORDER_FLOW and TIMELINESS have their own labels. Any other area is shown as the connection
     * label.
     */
    private String areaName(StripPresenter.AreaName area) {
        switch (area) {
            case ORDER_FLOW: return getString(R.string.kds_area_flow);
            case TIMELINESS: return getString(R.string.kds_area_timeliness);
            default: return getString(R.string.kds_area_connection);
        }
    }

    /**
     * Runs on every return to the foreground, including the first start after onCreate.
     */
    @Override protected void onResume() {
        super.onResume();
        // Probe immediately when the screen returns, then resume the ticker.
        NetworkMonitor.runCycleAsync(this);
        // Recording the probe time here makes the tick posted next skip its own probe. Without it,
        // a timestamp from before the pause could set off a second cycle straight away.
        lampProbedAtMs = System.currentTimeMillis();
        // post rather than postDelayed, so the lamp is painted at once instead of after 2 s.
        lampTicker.post(lampTick);
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops both repainting and re-probing while the screen is not in front; onResume restarts
        // them.
        lampTicker.removeCallbacks(lampTick);
    }

    private void clearError() {
        error.setVisibility(View.GONE);
    }

    /**
     * Stores the session for the rest of the app and tags crash reports with the device id. The
     * button is disabled while `submitting` stays true, so no further submit can start before the
     * queue opens.
     */
    @Override public void signedIn(final Session session) {
        SessionHolder.set(session);
        CrashReporting.setAssetId(VendorApiHolder.deviceId(this));
        submit.setEnabled(false);

        // Enrol off the main thread; the queue opens whether or not enrolment succeeds.
        new Thread(new Runnable() {
            @Override public void run() {
                boolean enrolled = false;
                try {
                    // The location and clerk ids are parsed as longs. A non-numeric id throws
                    // NumberFormatException, which the catch below treats like any other failed
                    // enrolment.
                    VendorApiHolder.get(SignInActivity.this).enrol(
                            session.getCompanyId(),
                            Long.parseLong(session.getLocationId()),
                            Long.parseLong(session.getClerkId()),
                            VendorApiHolder.deviceId(SignInActivity.this));
                    enrolled = true;
                } catch (Exception ignored) {
                    // A failed enrolment leaves the station binding unsaved.
                }

                // Save the station binding only once the server has accepted the enrolment.
                if (enrolled) {
                    VendorApiHolder.credentials(SignInActivity.this).saveStationBinding(
                            session.getCompanyId(), session.getCompanyName(),
                            session.getEventId(), session.getEventName(),
                            session.getLocationId(), session.getLocationName());
                }

                // Navigation has to happen on the UI thread. finish() removes sign-in from the
                // back stack, so going back from the queue does not return here.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        startActivity(new Intent(SignInActivity.this, QueueActivity.class));
                        finish();
                    }
                });
            }
        }, "KdsEnrol").start();
    }
}
