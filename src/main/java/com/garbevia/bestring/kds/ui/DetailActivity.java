package com.garbevia.bestring.kds.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.FulfillmentStep;
import com.garbevia.bestring.kds.queue.GuestMessage;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.EventAction;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.telemetry.Telemetry;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail pane for one order: its items, its facts, and the actions it offers next.
 * Everything here is read back off the order in the store on every tick.
 */
public class DetailActivity extends AppCompatActivity {

    /** The queue order whose detail this screen is showing. */
    public static final String EXTRA_ORDER_ID = "orderId";
    /**
     * Set when this opens for a closed (voided or handed over) order rather than a live one; the
     * full record is then fetched from the server and the facts describe how the order closed.
     */
    public static final String EXTRA_PREVIOUS = "previous";

    /**
     * The top-bar clock and the elapsed-time label: once a second, and never once the screen has
     * stopped. This screen needs a clock even when nothing about the order has changed, because
     * "waiting" is moving on its own.
     */
    private static final long TICK_MS = 1000;

    private QueueStore store;
    private DetailPresenter presenter;
    private Chrome chrome;

    /**
     * Signature of what this pane last drew, everything {@link #render} formats. A pass that finds
     * it unchanged leaves the pane alone.
     */
    private String drawnKey;

    /**
     * Signature of what {@link #renderItems} last drew: the line items. Compared apart from
     * {@link #drawnKey} so the item rows are only rebuilt when the items change.
     */
    private String drawnItemsKey;

    private String orderId;

    /** Whether this shows a closed order rather than one in the live queue. */
    private boolean previous;

    private TextView code;
    private TextView guestName;
    private TextView state;
    private TextView position;
    private TextView elapsed;
    private TextView orderedAt;
    private LinearLayout stateRow;
    private TextView itemCount;
    private LinearLayout items;
    private Button primary;
    private Button secondary;
    private Button voidButton;
    private TextView voidBlocked;
    /** The fact rows: state tile, times, clerk, station, destination and messaging. */
    private LinearLayout facts;

    /**
     * Tied to the main looper, so tick and every render run on the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            // Reschedules itself; the chain stops only when onPause removes it.
            ticker.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Keep the screen on while the detail is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        previous = getIntent().getBooleanExtra(EXTRA_PREVIOUS, false);
        // The fetch's result is applied through runOnUiThread, which cannot run until onCreate has
        // returned. So store, assigned on the next line, is always set by then.
        if (previous) fetchHandoverDetail();
        store = QueueActivity.QueueHolder.store();
        presenter = new DetailPresenter(NetworkMonitor.table());

        code = findViewById(R.id.detailCode);
        guestName = findViewById(R.id.detailName);
        state = findViewById(R.id.detailState);
        position = findViewById(R.id.detailPosition);
        elapsed = findViewById(R.id.detailElapsed);
        orderedAt = findViewById(R.id.detailOrderedAt);
        itemCount = findViewById(R.id.detailItemCount);
        items = findViewById(R.id.detailItems);
        primary = findViewById(R.id.detailPrimary);
        secondary = findViewById(R.id.detailSecondary);
        voidButton = findViewById(R.id.detailVoid);
        voidBlocked = findViewById(R.id.detailVoidBlocked);
        facts = findViewById(R.id.detailHandover);
        stateRow = findViewById(R.id.detailStateRow);

        ScrollHint.attach(findViewById(R.id.detailPane), findViewById(R.id.detailMoreBelow));
        chrome = new Chrome(this, store);
        // Back here returns to the queue board.
        chrome.showBackToQueue(v -> QueueActivity.returnTo(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the first draw happens as soon as the screen resumes.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending tick; without this the chain would keep rendering after the screen
        // is hidden.
        ticker.removeCallbacks(tick);
    }

    /** Fetches this closed order's full record from the server and puts it in the store. */
    private void fetchHandoverDetail() {
        // Copied into a local so the background thread reads a fixed id.
        String id = orderId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                QueueOrder full;
                try {
                    // The network call stays off the main thread. On failure the pane keeps
                    // showing the cached record it opened with.
                    full = VendorApiHolder.get(DetailActivity.this).handover(id);
                } catch (Exception e) {
                    KdsLog.warn("detail", "handover detail for " + id + " failed", e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The full record replaces the cached one the pane opened with.
                        store.replaceRecent(full);
                        // Redraws at once with the fuller record instead of waiting up to a second
                        // for the next tick.
                        render();
                    }
                });
            }
        }, "KdsHandover").start();
    }

    private QueueOrder currentOrder() {
        // A closed order is read from the recent set, where its full record goes: the live set can
        // still hold its picked-up row, without the handover, until the next poll drops it.
        if (previous) {
            for (QueueOrder order : store.getRecent()) {
                if (order.getOrderId().equals(orderId)) return order;
            }
        }
        return store.find(orderId);
    }

    private void render() {
        long now = System.currentTimeMillis();
        chrome.render(now);

        QueueOrder order = currentOrder();
        if (order == null) {
            // The order left the queue out from under this screen: there is nothing left to show.
            KdsLog.info("detail", "order " + orderId + " is no longer in the queue; closing");
            finish();
            return;
        }
        // A closed order is shown even at the handed-over status; only a live view closes itself.
        if (!previous && order.getFulfillmentStatus() == QueueOrder.PICKED_UP) {
            // Handed over while this was open: close the screen to match.
            KdsLog.info("detail", "order " + orderId + " was handed over; returning to the queue");
            finish();
            return;
        }

        // The key holds the formatted elapsed label, so "waiting" redraws only when its text
        // changes, not on every tick.
        String key = renderKey(order, now);
        // Each tick rebuilds this key, and the pane is touched only when it differs from the last
        // one drawn. A quiet tick costs one string build and no view work.
        if (key.equals(drawnKey)) return;
        drawnKey = key;
        renderFacts(order, now);

        code.setText(order.getPickupCode());
        guestName.setText(order.getGuestName());
        state.setText(stateLabel(order));
        // The state is shown by the tile that renderFacts adds, so this row stays hidden.
        stateRow.setVisibility(View.GONE);

        int units = DetailPresenter.itemCount(order);
        // Singular or plural item count.
        itemCount.setText(getString(units == 1 ? R.string.kds_item_count : R.string.kds_item_count_plural, units));
        renderItems(order);

        renderActions(order, now);
    }

    /**
     * Redraws the item rows, and only those, when the items have changed.
     */
    private void renderItems(QueueOrder order) {
        String key = itemsKey(order);
        if (key.equals(drawnItemsKey)) return;
        drawnItemsKey = key;

        // Every row and hairline is rebuilt from scratch; nothing from the previous items list is
        // reused.
        items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<LineItem> lines = order.getItems();
        for (int i = 0; i < lines.size(); i++) {
            LineItem line = lines.get(i);
            View row = inflater.inflate(R.layout.item_detail_line, items, false);
            ((TextView) row.findViewById(R.id.lineQty)).setText(getString(R.string.kds_qty, line.getQuantity()));
            ((TextView) row.findViewById(R.id.lineName)).setText(line.getName());

            TextView modifiers = row.findViewById(R.id.lineModifiers);
            if (line.getModifiers().isEmpty()) {
                modifiers.setVisibility(View.GONE);
            } else {
                modifiers.setVisibility(View.VISIBLE);
                modifiers.setText(join(line.getModifiers()));
            }
            items.addView(row);

            // A hairline between lines.
            if (i < lines.size() - 1) {
                View rule = new View(this);
                rule.setBackgroundColor(ContextCompat.getColor(this, R.color.kds_field));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.kds_hairline));
                items.addView(rule, params);
            }
        }
    }

    /**
     * What {@link #render} formats, as one string: when this key is unchanged the pass leaves the
     * pane as it stands. Besides the order's own fields it includes the event time zone, the
     * position in line, the elapsed label and the offered actions.
     */
    private String renderKey(QueueOrder order, long now) {
        // The zone is part of the key so that a change of event time zone redraws the dates, even
        // when the order itself is unchanged.
        String zone = VendorApiHolder.get(this).eventTimeZone();
        // Fields are joined with the ASCII unit separator, so neighbouring values cannot run
        // together: "ab" then "c" gives a different key from "a" then "bc".
        return new StringBuilder(64)
                .append(order.getOrderId()).append('\u001f')
                .append(order.getFulfillmentStatus()).append('\u001f')
                .append(order.getPickupCode()).append('\u001f')
                .append(order.getGuestName()).append('\u001f')
                .append(stateLabel(order)).append('\u001f')
                .append(DetailPresenter.itemCount(order)).append('\u001f')
                .append(itemsKey(order)).append('\u001f')
                .append(zone).append('\u001f')
                .append(order.getPlacedAtMs()).append('\u001f')
                .append(order.getFulfilledAtMs()).append('\u001f')
                .append(order.getDestinationName()).append('\u001f')
                .append(previous).append('\u001f')
                .append(store.getOrders().indexOf(order)).append('\u001f')
                .append(QueuePresenter.formatElapsed(order.elapsedMs(now))).append('\u001f')
                .append(presenter.primary(order)).append('\u001f')
                .append(presenter.secondary(order)).append('\u001f')
                .append(presenter.voidBlock(order, now)).append('\u001f')
                .append(order.getHistory().size())
                .toString();
    }

    /** The line items, as one string. */
    private String itemsKey(QueueOrder order) {
        // Starts with the order id, so two orders with identical items still give different keys.
        StringBuilder key = new StringBuilder(order.getOrderId());
        List<LineItem> lines = order.getItems();
        for (int i = 0; i < lines.size(); i++) {
            LineItem line = lines.get(i);
            key.append('\u001f').append(line.getQuantity())
                    .append('\u001f').append(line.getName())
                    .append('\u001f').append(join(line.getModifiers()));
        }
        return key.toString();
    }

    /**
     * Binds the forward and reverse actions and the void button; voiding is disabled, with the
     * reason shown, whenever the presenter blocks it.
     */
    private void renderActions(QueueOrder order, long nowMs) {
        DetailPresenter.Advance fwd = presenter.primary(order);
        DetailPresenter.Advance back = presenter.secondary(order);

        bindAdvance(primary, fwd, order);
        bindAdvance(secondary, back, order);

        // Handing over takes the ready colours; any other forward action the standard large button.
        boolean handOver = fwd == DetailPresenter.Advance.HAND_IT_OVER;
        primary.setBackgroundResource(handOver ? R.drawable.bg_button_ready : R.drawable.bg_button_lg);
        primary.setTextColor(ContextCompat.getColor(this, handOver ? R.color.kds_ready_ink : R.color.kds_paper));

        DetailPresenter.VoidBlock block = presenter.voidBlock(order, nowMs);
        // Voiding is enabled only when the presenter returns no block. A blocked button is also
        // dimmed to half opacity.
        voidButton.setEnabled(block == null);
        voidButton.setAlpha(block == null ? 1f : 0.5f);
        if (block == null) {
            voidBlocked.setVisibility(View.GONE);
        } else {
            voidBlocked.setVisibility(View.VISIBLE);
            // An order with a destination was delivered rather than picked up.
            boolean delivering = order.getDestinationName() != null && !order.getDestinationName().isEmpty();
            // Checked in order: cloud unreachable, already voided, then delivered versus picked up
            // for any other block.
            voidBlocked.setText(block == DetailPresenter.VoidBlock.CLOUD_UNREACHABLE
                    ? R.string.kds_void_blocked_cloud
                    : block == DetailPresenter.VoidBlock.ALREADY_VOIDED
                            ? R.string.kds_void_blocked_voided
                            : delivering ? R.string.kds_void_blocked_delivered : R.string.kds_void_blocked_picked_up);
        }

        // The listener holds the order object from this pass. It is rebound on every redraw, so it
        // follows the latest one drawn.
        voidButton.setOnClickListener(v -> VoidSheet.show(this, order, () -> {
            // The void sheet already did the work; only the local store and telemetry are left.
            store.remove(order.getOrderId());
            Telemetry.logger().log(EventAction.ORDER_VOIDED, System.currentTimeMillis(),
                    "{\"orderId\":\"" + order.getOrderId() + "\"}");
            finish();
        }));
    }

    private void bindAdvance(Button button, DetailPresenter.Advance action, QueueOrder order) {
        // NONE hides the button entirely rather than disabling it.
        if (action == DetailPresenter.Advance.NONE) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(labelFor(action, order));
        button.setOnClickListener(v -> {
            // Handing over goes through the pickup screen; every other action is a status change.
            if (action == DetailPresenter.Advance.HAND_IT_OVER) {
                startActivity(new Intent(this, PickupActivity.class).putExtra(PickupActivity.EXTRA_ORDER_ID, order.getOrderId()));
                return;
            }
            advanceTo(order, DetailPresenter.statusFor(action));
        });
    }

    /**
     * Moves an order to another status. A forward step is queued on the write thread through the
     * taps outbox. A step back is applied locally first and then sent straight to the server; if
     * that fails a toast says so and the next poll corrects the state.
     */
    private void advanceTo(QueueOrder order, int toStatus) {
        // A negative status means the action has no status to move to; nothing is written.
        if (toStatus < 0) return;
        long now = System.currentTimeMillis();
        // Time and clerk are read here on the UI thread, so the write records the moment of the
        // tap, not the moment the write thread runs.
        long userId = clerkId();
        // Only a strictly higher status goes through the outbox; anything else takes the backward
        // path below.
        if (toStatus > order.getFulfillmentStatus()) {
            Writes.onWriteThread(new Runnable() {
                @Override
                public void run() {
                    Writes.taps(DetailActivity.this).advanceTo(order, toStatus, userId, now);
                }
            });
            return;
        }
        // Applied locally and drawn before the server call, so the pane moves back at once.
        store.applyLocalStatusBackwards(order.getOrderId(), toStatus);
        render();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                try {
                    VendorApiHolder.get(DetailActivity.this).advance(order.getOrderId(), toStatus, userId);
                } catch (Exception e) {
                    // Not queued, unlike a forward tap: the next poll puts the true state back.
                    KdsLog.warn("detail", "moving " + order.getOrderId() + " back to " + toStatus
                            + " did not reach the server; the next poll will correct it", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No toast for a screen that is already closing.
                            if (isFinishing()) return;
                            Toast.makeText(DetailActivity.this, R.string.kds_detail_move_back_refused, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The signed-in clerk's id sent with status writes; 0 when there is none or it is not a number.
     */
    static long clerkId() {
        try {
            // Any exception while reading or parsing the clerk id, including a missing or
            // non-numeric value, gives 0.
            return Long.parseLong(SessionHolder.get().getClerkId());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The state chip's name for an order. */
    private String stateLabel(QueueOrder order) {
        // Any label other than the three named ones shows as not started.
        switch (presenter.stateLabel(order)) {
            case COOKING:
                return getString(R.string.kds_state_cooking);
            case READY_FOR_GUEST:
                return getString(R.string.kds_state_ready);
            case PICKED_UP:
                return getString(R.string.kds_state_picked_up);
            default:
                return getString(R.string.kds_state_not_started);
        }
    }

    /** The button text for an action. */
    private String labelFor(DetailPresenter.Advance action, QueueOrder order) {
        switch (action) {
            case MARK_READY:
                return getString(R.string.kds_mark_ready);
            case START_COOKING:
                return getString(R.string.kds_start_cooking);
            case BACK_TO_NEW:
                return getString(R.string.kds_back_to_new);
            case HAND_IT_OVER:
                // An order with a destination is delivered rather than handed over.
                String destination = order == null ? null : order.getDestinationName();
                // A null or empty destination both count as a counter handover.
                return getString(destination == null || destination.isEmpty()
                        ? R.string.kds_hand_it_over : R.string.kds_deliver_it);
            case BACK_TO_COOKING:
                return getString(R.string.kds_back_to_cooking);
            default:
                return "";
        }
    }

    /**
     * The fact rows: on a live order, the state, when it was ordered, where it sits in line and how
     * long it has waited; on a closed one, how it closed, when, by which clerk at which station, and
     * the guest messaging.
     */
    private void renderFacts(QueueOrder order, long now) {
        // The fact column is cleared and refilled on every redraw; rows are never updated in
        // place.
        facts.setVisibility(View.VISIBLE);
        facts.removeAllViews();
        if (previous) {
            // How it closed: voided, delivered, or handed over.
            boolean delivered = order.getDestinationName() != null && !order.getDestinationName().isEmpty();
            int badge = order.isVoided() ? R.string.kds_detail_voided
                    : delivered ? R.string.kds_detail_delivered : R.string.kds_detail_handed_over;
            addStateTile(getString(badge), true);
        } else {
            addStateTile(stateLabel(order), false);
        }

        String zone = VendorApiHolder.get(this).eventTimeZone();
        addFact(getString(R.string.kds_detail_ordered_label), fullDateTime(order.getPlacedAtMs(), zone));
        if (!previous) {
            addFact(getString(R.string.kds_detail_in_line_label),
                    DetailPresenter.positionLabel(store.getOrders().indexOf(order)));
            addFact(getString(R.string.kds_detail_waiting_label), QueuePresenter.formatElapsed(order.elapsedMs(now)));
            boolean delivered = order.getDestinationName() != null && !order.getDestinationName().isEmpty();
            if (delivered) addFact(getString(R.string.kds_detail_destination_label), order.getDestinationName());
            return;
        }

        // The last step to the handed-over status says when it went and who made it; without one,
        // the order's own fulfilled time is used.
        FulfillmentStep handedOver = null;
        // The loop keeps the last matching step in history order, so with several hand-overs the
        // latest in the list wins.
        for (FulfillmentStep step : order.getHistory()) {
            if (step.getToStatus() == QueueOrder.PICKED_UP) handedOver = step;
        }
        // Falls back to the order's fulfilled time when no step reached the handed-over status.
        long went = handedOver != null ? handedOver.getOccurredAtMs() : order.getFulfilledAtMs();
        boolean delivered = order.getDestinationName() != null && !order.getDestinationName().isEmpty();
        int wentLabel = order.isVoided() ? R.string.kds_detail_voided_label
                : delivered ? R.string.kds_detail_delivered_label : R.string.kds_detail_handed_label;
        // A time of zero or less shows as unknown rather than as a blank value.
        addFact(getString(wentLabel), went > 0 ? fullDateTime(went, zone) : getString(R.string.kds_detail_unknown));
        addFact(getString(R.string.kds_detail_clerk_label),
                handedOver != null && handedOver.getClerk() != null
                        ? handedOver.getClerk() : getString(R.string.kds_detail_unknown));
        addFact(getString(R.string.kds_detail_station_label),
                handedOver != null && handedOver.describeStation() != null
                        ? handedOver.describeStation() : getString(R.string.kds_detail_unknown));
        if (delivered) addFact(getString(R.string.kds_detail_destination_label), order.getDestinationName());
        renderMessagingFact(order);
    }

    /** The guest messaging this order reports, as one fact row. */
    private void renderMessagingFact(QueueOrder order) {
        addMessagingFact(facts, order);
    }

    /**
     * Adds a messaging row to {@code into}: the overall outcome of the order's guest messages,
     * followed by each kind of message that was sent.
     *
     * @see #renderMessagingFact(QueueOrder)
     */
    static void addMessagingFact(LinearLayout into, QueueOrder order) {
        android.content.Context context = into.getContext();
        List<GuestMessage> messages = order.getGuestMessages();

        // No message on record.
        if (messages.isEmpty()) {
            addFact(into, context.getString(R.string.kds_detail_messaging_label),
                    context.getString(R.string.kds_detail_messaging_none));
            return;
        }

        boolean anySent = false;
        boolean declined = false;
        boolean noNumber = false;
        boolean failed = false;
        List<String> sentKinds = new ArrayList<>();
        for (GuestMessage message : messages) {
            switch (message.getOutcome()) {
                case GuestMessage.OUTCOME_SENT:
                    anySent = true;
                    String what = kindWord(context, message.getKind());
                    // Each kind is listed once, in the order its first successful send appears.
                    // Unknown kinds are left out.
                    if (what != null && !sentKinds.contains(what)) sentKinds.add(what);
                    break;
                case GuestMessage.OUTCOME_NO_NUMBER:
                    noNumber = true;
                    break;
                case GuestMessage.OUTCOME_NO_CONSENT:
                case GuestMessage.OUTCOME_OPTED_OUT:
                    declined = true;
                    break;
                case GuestMessage.OUTCOME_FAILED:
                    failed = true;
                    break;
                default:
                    break;
            }
        }
        // Any send wins the headline.
        int status;
        // Priority: any send, then declined, then no number, then failed. Messages with only
        // unrecognised outcomes fall through to "none".
        if (anySent) status = R.string.kds_detail_messaging_on;
        else if (declined) status = R.string.kds_detail_messaging_off;
        else if (noNumber) status = R.string.kds_detail_messaging_no_number;
        else if (failed) status = R.string.kds_detail_messaging_failed;
        else status = R.string.kds_detail_messaging_none;
        StringBuilder value = new StringBuilder(context.getString(status));
        // Each sent kind follows the headline with the same dot separator that join uses, for
        // example "on · received · ready".
        for (String what : sentKinds) value.append("  \u00b7  ").append(what);
        addFact(into, context.getString(R.string.kds_detail_messaging_label), value.toString());
    }

    /** The word for a sent message's kind (received, ready, cancelled), or null for any other. */
    private static String kindWord(android.content.Context context, int kind) {
        switch (kind) {
            case GuestMessage.KIND_RECEIVED:
                return context.getString(R.string.kds_detail_text_kind_received);
            case GuestMessage.KIND_READY:
                return context.getString(R.string.kds_detail_text_kind_ready);
            case GuestMessage.KIND_CANCELLED:
                return context.getString(R.string.kds_detail_text_kind_cancelled);
            default:
                return null;
        }
    }

    /** The state tile, in capitals: filled for a closed order's outcome, outlined for where a live
     *  one stands. */
    private void addStateTile(String label, boolean filled) {
        TextView tile = new TextView(this);
        tile.setText(label);
        tile.setAllCaps(true);
        tile.setGravity(Gravity.CENTER);
        tile.setBackgroundResource(filled ? R.drawable.bg_pill_filled : R.drawable.bg_pill);
        tile.setTextColor(ContextCompat.getColor(this, filled ? R.color.kds_paper : R.color.kds_ink));
        tile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        tile.setTypeface(tile.getTypeface(), Typeface.BOLD);
        // Padding is given in raw pixels, not dp, so it does not scale with screen density.
        tile.setPadding(24, 0, 24, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.kds_detail_code));
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.kds_sp2);
        facts.addView(tile, params);
    }

    /** One label/value row of the fact column. */
    private void addFact(String label, String value) {
        addFact(facts, label, value);
    }

    /**
     * One label/value row, appended to any layout.
     */
    static void addFact(LinearLayout into, String label, String value) {
        android.content.Context context = into.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView name = new TextView(context);
        name.setText(label);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        name.setTextColor(ContextCompat.getColor(context, R.color.kds_ink2));
        // The label column has a fixed width from the dimension resource.
        row.addView(name, new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.kds_detail_label), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setTextColor(ContextCompat.getColor(context, R.color.kds_ink));
        // The value takes the rest of the row.
        row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        into.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** A lower-case clock time such as "6:26 pm", in the device's zone. */
    static String clockTime(long millis) {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe. "6:26 PM"
        // comes out as "6:26 pm".
        return new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)
                .format(new java.util.Date(millis)).toLowerCase(java.util.Locale.US);
    }

    /** A full date and time in the event's zone, with the zone named on the end; empty for a
     *  non-positive time. */
    static String fullDateTime(long millis, String eventTimeZone) {
        // Zero or negative means no time on record.
        if (millis <= 0) return "";
        java.time.ZoneId zone = resolveZone(eventTimeZone);
        java.time.ZonedDateTime when = java.time.Instant.ofEpochMilli(millis).atZone(zone);
        // The spaced " AM "/" PM " match works because the zone name always follows the time. A
        // trailing "Time" is cut from the generic zone name, so "Pacific Time" ends as "Pacific".
        return java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d, yyyy 'at' h:mm a vvvv", java.util.Locale.US)
                .format(when)
                .replace(" AM ", " am ").replace(" PM ", " pm ")
                .replaceAll("\\s*Time$", "").trim();
    }

    private static java.time.ZoneId resolveZone(String eventTimeZone) {
        // A null or blank zone uses the device's zone, without logging.
        if (eventTimeZone == null || eventTimeZone.trim().isEmpty()) return java.time.ZoneId.systemDefault();
        try {
            // ZoneId.of throws a DateTimeException, which is a RuntimeException, for an unknown or
            // malformed id. That case falls back to the device zone with a warning.
            return java.time.ZoneId.of(eventTimeZone.trim());
        } catch (RuntimeException e) {
            KdsLog.warn("detail", "unusable event timezone: " + eventTimeZone);
            return java.time.ZoneId.systemDefault();
        }
    }

    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // The separator goes only between values; an empty list gives an empty string.
            if (i > 0) out.append("  \u00b7  ");
            out.append(values.get(i));
        }
        return out.toString();
    }
}
