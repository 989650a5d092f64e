/*
 * Presents a multi-screen dialog for voiding a queued order and sends the void, with an admin
 * code, to the vendor API. show builds the Dialog and hands it to a Controller. The Controller
 * keeps the current stage and chosen reason in a VoidPresenter, and after every change it
 * re-inflates the whole current screen through render. Submitting runs the network call on a
 * background thread and posts the outcome, or the exception, back to the UI thread. A sending flag
 * and the dialog's cancelability stop duplicate sends and lost outcomes, and OnVoided fires only
 * through finish after a REQUESTED outcome.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.Iterator;
import java.util.List;

/**
 * Dialog that walks a clerk through voiding an order:
 *
 *   1. Review the order and pick a reason. Nothing is sent without one.
 *   2. Confirm the void.
 *   3. Have the admin enter their code on this device.
 *   4. Read back what came of it.
 */
public class VoidSheet {

    /** How long the genuine success stays on screen before the board lets go of it. */
    private static final long SUCCESS_DWELL_MS = 2600L;

    /**
     * Holds no instance state, so no instances are made; show is the only entry point.
     */
    private VoidSheet() {
    }

    /**
     * The board's hook for removing a ticket. finish calls it on the UI thread only when the
     * outcome was REQUESTED, never on cancel, refusal or a pending result.
     */
    public interface OnVoided {
        /** The order is off this screen — the board should drop it now. */
        void voided();
    }

    /**
     * Touches outside the window are ignored so a stray tap cannot lose the flow, but Back still
     * cancels by default until submit switches that off. The Controller is referenced only by the
     * dialog's listeners, so it lives as long as the dialog does.
     */
    public static void show(Activity activity, QueueOrder order, OnVoided onVoided) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        new Controller(activity, dialog, order, onVoided).start();
    }

    /**
     * Drives one void from the first tap to the final acknowledgement.
     */
    private static final class Controller {
        private final Activity activity;
        private final Dialog dialog;
        private final VoidPresenter presenter;
        private final OnVoided onVoided;
        /**
         * Bound to the main looper, so the delayed auto-close in renderResult runs on the UI
         * thread alongside the click handlers.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        /**
         * True from the moment submit dispatches the request until renderResult or failed runs. It
         * is read and written only on the UI thread, so it needs no locking.
         */
        private boolean sending;

        Controller(Activity activity, Dialog dialog, QueueOrder order, OnVoided onVoided) {
            this.activity = activity;
            this.dialog = dialog;
            this.presenter = new VoidPresenter(order);
            this.onVoided = onVoided;
        }

        /**
         * Renders before showing, so the dialog first appears with the pick screen already in
         * place and the window already sized.
         */
        void start() {
            KdsLog.info("void", "opened for " + presenter.getOrder().getPickupCode());
            render();
            dialog.show();
        }

        /** Render whichever screen the presenter says is current. */
        private void render() {
            // Each screen is rebuilt from scratch from presenter state rather than patched in
            // place. The default branch covers PICK and any other stage, so an unknown stage falls
            // back to the pick screen.
            switch (presenter.getStage()) {
                case CONFIRM:
                    renderConfirm();
                    break;
                case APPROVE:
                    renderApprove();
                    break;
                case PICK:
                default:
                    renderPick();
                    break;
            }
        }

        /** Install a screen and size the window for it. */
        private void setContent(View view, int widthDimen, boolean tall) {
            // setContentView runs even when the window is null; only the sizing is skipped in that
            // case.
            dialog.setContentView(view);
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            // A transparent window background lets the rounded backgrounds in the layouts show
            // without the default dialog frame around them.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = activity.getResources().getDimensionPixelSize(widthDimen);
            // Only the pick screen passes tall=true and gets the fixed sheet height. The confirm,
            // approve and result screens wrap their content at the narrow width.
            int height = tall
                    ? activity.getResources().getDimensionPixelSize(R.dimen.kds_void_sheet_height)
                    : WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }

        // ---------- Screen 1: review the order, then pick the reason ----------

        private void renderPick() {
            View root = LayoutInflater.from(activity).inflate(R.layout.sheet_void, null);
            setContent(root, R.dimen.kds_sheet_width, true);

            QueueOrder order = presenter.getOrder();
            ((TextView) root.findViewById(R.id.voidTitle)).setText(
                    activity.getString(R.string.kds_void_title,
                            order.getPickupCode(), order.getGuestName()));

            root.findViewById(R.id.voidClose).setOnClickListener(cancel());
            root.findViewById(R.id.voidCancel).setOnClickListener(cancel());

            // The whole-order row, the line rows and the reason buttons are rebuilt on every
            // render, so choosing a reason redraws its highlight and the state of the continue
            // button together.
            renderWholeRow(root.findViewById(R.id.voidWholeRow));
            renderLines(root.findViewById(R.id.voidLines));
            renderReasons(root.findViewById(R.id.voidReasons));

            TextView message = root.findViewById(R.id.voidMessage);
            Button continueButton = root.findViewById(R.id.voidContinue);
            // Readiness comes from the presenter. While it is false, the continue button is both
            // disabled and dimmed to 0.4 alpha, so the confirm stage cannot be reached without it.
            boolean ready = presenter.isReady();

            message.setText(ready ? R.string.kds_void_all : R.string.kds_void_need_reason);
            message.setTextColor(color(R.color.kds_ink2));

            continueButton.setEnabled(ready);
            continueButton.setAlpha(ready ? 1f : 0.4f);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.setStage(VoidPresenter.Stage.CONFIRM);
                    render();
                }
            });
        }

        /** The whole-order row, always shown above the lines. */
        private void renderWholeRow(FrameLayout host) {
            // The row is display only. Its checkbox is hidden and no click listener is set, so it
            // shows that the whole order is being voided.
            host.removeAllViews();
            View row = LayoutInflater.from(activity).inflate(R.layout.item_void_row, host, false);
            row.setBackgroundResource(R.drawable.bg_void_row_all);
            row.findViewById(R.id.voidRowBox).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.voidRowName)).setText(R.string.kds_void_whole);
            TextView sub = row.findViewById(R.id.voidRowSub);
            sub.setVisibility(View.VISIBLE);
            sub.setText(R.string.kds_void_whole_sub);
            host.addView(row);
        }

        /**
         * Gives one non-interactive row per line item, labelled with quantity and name. The
         * modifier subline is hidden when the item has no modifiers.
         */
        private void renderLines(LinearLayout host) {
            host.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (final LineItem line : presenter.getOrder().getItems()) {
                View row = inflater.inflate(R.layout.item_void_row, host, false);
                row.setBackgroundResource(R.drawable.bg_void_row);
                row.findViewById(R.id.voidRowBox).setVisibility(View.GONE);

                TextView name = row.findViewById(R.id.voidRowName);
                name.setText(activity.getString(
                        R.string.kds_void_line, line.getQuantity(), line.getName()));

                TextView sub = row.findViewById(R.id.voidRowSub);
                if (line.getModifiers().isEmpty()) {
                    sub.setVisibility(View.GONE);
                } else {
                    sub.setVisibility(View.VISIBLE);
                    sub.setText(joinModifiers(line.getModifiers()));
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margin is added only once a row already exists, so there is a gap between
                // rows but none above the first.
                if (host.getChildCount() > 0) {
                    params.topMargin = dimen(R.dimen.kds_sp1);
                }
                host.addView(row, params);
            }
        }

        /**
         * Lays the reasons out two per horizontal row, in enum order. For example, index 0 opens
         * row one, index 1 joins it with a left margin, and index 2 opens row two with a top
         * margin; an odd count leaves the last row with one button.
         */
        private void renderReasons(LinearLayout host) {
            host.removeAllViews();
            VoidPresenter.Reason[] reasons = VoidPresenter.Reason.values();
            LinearLayout current = null;
            for (int i = 0; i < reasons.length; i++) {
                if (i % 2 == 0) {
                    current = new LinearLayout(activity);
                    current.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        rowParams.topMargin = dimen(R.dimen.kds_sp1);
                    }
                    host.addView(current, rowParams);
                }
                // i % 2 > 0 marks the second button of a pair, which is the only one given a left
                // gap.
                current.addView(reasonButton(reasons[i], i % 2 > 0));
            }
        }

        /**
         * Builds a styled TextView that acts as a toggle. It is drawn selected when its reason
         * equals the presenter's current reason, by identity, and tapping it stores the reason and
         * re-renders the pick screen.
         */
        private View reasonButton(final VoidPresenter.Reason reason, boolean leftSpaced) {
            boolean selected = presenter.getReason() == reason;

            TextView button = new TextView(activity);
            button.setBackgroundResource(
                    selected ? R.drawable.bg_reason_selected : R.drawable.bg_reason);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            button.setTypeface(button.getTypeface(), android.graphics.Typeface.BOLD);
            button.setTextColor(color(selected ? R.color.kds_paper : R.color.kds_ink));
            button.setText(labelFor(reason));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.setReason(reason);
                    render();
                }
            });

            // Zero width with weight 1 makes the two buttons in a row share its width equally at a
            // fixed height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dimen(R.dimen.kds_reason_height), 1f);
            if (leftSpaced) {
                params.leftMargin = dimen(R.dimen.kds_sp1);
            }
            button.setLayoutParams(params);
            return button;
        }

        // ---------- Screen 2: confirm ----------

        private void renderConfirm() {
            View root = LayoutInflater.from(activity).inflate(R.layout.sheet_void_confirm, null);
            setContent(root, R.dimen.kds_sheet_narrow, false);

            QueueOrder order = presenter.getOrder();
            ((TextView) root.findViewById(R.id.confirmTitle)).setText(R.string.kds_void_confirm_whole);
            ((TextView) root.findViewById(R.id.confirmSub)).setText(
                    activity.getString(R.string.kds_dot_sep, order.getPickupCode(), order.getGuestName()));

            ((TextView) root.findViewById(R.id.confirmWarning)).setText(R.string.kds_void_warn_whole);

            LinearLayout strip = root.findViewById(R.id.confirmLines);
            // Lists presenter.lines(), not the order's raw items, so the strip shows whatever set
            // the presenter reports will be voided.
            for (LineItem line : presenter.lines()) {
                TextView text = new TextView(activity);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                text.setTypeface(text.getTypeface(), android.graphics.Typeface.BOLD);
                text.setTextColor(color(R.color.kds_ink));
                text.setText(activity.getString(
                        R.string.kds_void_line, line.getQuantity(), line.getName()));
                strip.addView(text);
            }

            // With no signed-in session the clerk name is an empty string, so the text still
            // formats rather than failing.
            Session session = SessionHolder.get();
            TextView recorded = root.findViewById(R.id.confirmRecorded);
            recorded.setText(activity.getString(R.string.kds_void_recorded_under,
                    labelFor(presenter.getReason()),
                    session == null ? "" : session.getClerkName()));

            Button confirm = root.findViewById(R.id.confirmDo);
            confirm.setText(R.string.kds_void_confirm_whole);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming makes no network call; it only moves to the approval screen, and
                    // the request is sent from there.
                    presenter.setStage(VoidPresenter.Stage.APPROVE);
                    render();
                }
            });

            root.findViewById(R.id.confirmCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.setStage(VoidPresenter.Stage.PICK);
                    render();
                }
            });
        }

        // ---------- Screen 3: admin approval ----------

        private void renderApprove() {
            View root = LayoutInflater.from(activity).inflate(R.layout.sheet_void_approve, null);
            setContent(root, R.dimen.kds_sheet_narrow, false);

            // Each render inflates a fresh layout, so a code typed earlier is not kept after going
            // back to confirm and returning.
            final EditText code = root.findViewById(R.id.approveCode);
            final TextView message = root.findViewById(R.id.approveMessage);
            final Button go = root.findViewById(R.id.approveGo);

            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submit(code.getText().toString().trim(), message, go);
                }
            });

            // Any editor action, whatever its actionId, submits. Returning true consumes the
            // event, so the keyboard does not go on to handle it.
            code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    submit(code.getText().toString().trim(), message, go);
                    return true;
                }
            });

            root.findViewById(R.id.approveCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.setStage(VoidPresenter.Stage.CONFIRM);
                    render();
                }
            });
        }

        /**
         * Submits the void once. It checks the sending guard and the empty code before any state
         * changes, then locks the sheet, shows the sending text and calls the API off the UI
         * thread.
         */
        private void submit(final String adminCode, final TextView message, final Button go) {
            if (sending) {
                return; // Enter fired twice; the void must go out once.
            }
            // An empty code gets the refused message locally and never reaches the API; sending
            // stays false so the clerk can try again.
            if (adminCode.isEmpty()) {
                message.setText(R.string.kds_void_refused);
                return;
            }
            sending = true;
            // Back may not close the sheet while the void is out, or its outcome would be lost.
            dialog.setCancelable(false);
            go.setEnabled(false);
            go.setAlpha(0.5f);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(R.string.kds_void_sending);

            final QueueOrder order = presenter.getOrder();
            // The id list is taken on the UI thread before the thread starts. The log treats an
            // empty list as a whole-order void.
            final List<Long> ids = presenter.idsToSend();

            KdsLog.info("void",
                    "sending " + order.getPickupCode()
                            + (ids.isEmpty() ? " whole order" : " " + ids.size() + " line(s)")
                            + ", reason " + presenter.getReason());

            // The vendor call blocks, so it runs on its own named thread. Both the outcome and any
            // exception are handed back through post, so all view changes stay on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        VendorApi.VoidOutcome outcome = VendorApiHolder.get(activity)
                                .voidOrder(order.getOrderId(), adminCode, ids);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                renderResult(outcome);
                            }
                        });
                    } catch (final Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                failed(e, message, go);
                            }
                        });
                    }
                }
            }, "KdsVoid").start();
        }

        /**
         * Restores the approval screen to an editable state (the guard, Back, and the button) so
         * the clerk can retry, then maps the exception type to a message. Any type other than the
         * three named ones shows the unreachable message.
         */
        private void failed(Exception e, TextView message, Button go) {
            sending = false;
            dialog.setCancelable(true);
            go.setEnabled(true);
            go.setAlpha(1f);
            message.setTextColor(color(R.color.kds_alert_text));

            if (e instanceof VendorApi.VoidRefused) {
                message.setText(R.string.kds_void_refused);
            } else if (e instanceof VendorApi.VoidNotConfigured) {
                message.setText(R.string.kds_void_not_configured);
            } else if (e instanceof VendorApi.VoidItemsUnsupported) {
                message.setText(R.string.kds_void_items_unavailable);
            } else {
                message.setText(R.string.kds_void_unreachable);
            }
            KdsLog.warn("void", "not carried out for " + presenter.getOrder().getPickupCode(), e);
        }

        // ---------- Screen 4: read-back ----------

        private void renderResult(VendorApi.VoidOutcome outcome) {
            // Clearing sending here, together with the failure path, means the guard is reset on
            // every path that ends a request.
            sending = false;
            View root = LayoutInflater.from(activity).inflate(R.layout.sheet_void_result, null);
            setContent(root, R.dimen.kds_sheet_narrow, false);

            TextView title = root.findViewById(R.id.resultTitle);
            TextView message = root.findViewById(R.id.resultMessage);
            Button close = root.findViewById(R.id.resultClose);

            // Only REQUESTED and REJECTED get their own text. Any other outcome is shown as
            // pending.
            switch (outcome) {
                case REQUESTED:
                    title.setText(R.string.kds_void_confirm_whole);
                    message.setText(R.string.kds_void_requested);
                    break;
                case REJECTED:
                    title.setText(R.string.kds_void_rejected_title);
                    message.setText(R.string.kds_void_rejected);
                    break;
                default:
                    title.setText(R.string.kds_void_pending_title);
                    message.setText(R.string.kds_void_pending);
                    break;
            }

            // Only a genuine success takes the ticket away. Let it be read,
            // and also go when they ask.
            final boolean leftTheQueue = outcome == VendorApi.VoidOutcome.REQUESTED;
            // Back closes only a result that leaves the ticket where it is; a success closes
            // through finish, which tells the board.
            dialog.setCancelable(!leftTheQueue);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish(leftTheQueue);
                }
            });
            if (leftTheQueue) {
                // After SUCCESS_DWELL_MS the sheet closes itself. The isShowing check skips this
                // when the clerk already pressed close, so onVoided is not fired twice for one
                // void.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            finish(true);
                        }
                    }
                }, SUCCESS_DWELL_MS);
            }
        }

        /** @param voided true once the ticket should leave the board. */
        private void finish(boolean voided) {
            // The dialog is dismissed before the callback runs, so the board changes its list with
            // the sheet already gone.
            dialog.dismiss();
            if (voided && onVoided != null) {
                onVoided.voided();
            }
        }

        // ---------- Shared ----------

        private View.OnClickListener cancel() {
            // A new listener is made for each caller. It dismisses without calling onVoided, so
            // the ticket stays on the board.
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KdsLog.info("void", "cancelled for " + presenter.getOrder().getPickupCode());
                    dialog.dismiss();
                }
            };
        }

        /**
         * A null reason gives an empty label, as on the confirm screen before any reason exists.
         * Any reason other than the three named cases gets the never-came label.
         */
        private String labelFor(VoidPresenter.Reason reason) {
            if (reason == null) {
                return "";
            }
            switch (reason) {
                case OUT_OF_THIS_ITEM:
                    return activity.getString(R.string.kds_reason_out_of_item);
                case MADE_IN_ERROR:
                    return activity.getString(R.string.kds_reason_made_in_error);
                case GUEST_CHANGED_THEIR_MIND:
                    return activity.getString(R.string.kds_reason_changed_mind);
                default:
                    return activity.getString(R.string.kds_reason_never_came);
            }
        }

        /**
         * Joins in list order with a comma and a space, so ["no onion", "extra cheese"] becomes
         * "no onion, extra cheese" and an empty list gives "".
         */
        private static String joinModifiers(List<String> modifiers) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < modifiers.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                out.append(modifiers.get(i));
            }
            return out.toString();
        }

        /**
         * runOnUiThread runs the work at once when already on the UI thread; otherwise it is
         * queued on that thread.
         */
        private void post(Runnable work) {
            activity.runOnUiThread(work);
        }

        private int color(int token) {
            return ContextCompat.getColor(activity, token);
        }

        /**
         * Resolves a dimension resource to whole pixels for the current display, the unit
         * LayoutParams margins and heights use.
         */
        private int dimen(int token) {
            return activity.getResources().getDimensionPixelSize(token);
        }
    }
}
