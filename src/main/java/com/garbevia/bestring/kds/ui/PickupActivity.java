/*
 * Shows one queued order for handover and writes its picked-up mark off the main thread. The order
 * is found by id in the shared queue store each time the screen draws, so the activity keeps only
 * the id. onCreate wires the views and listeners, then calls render, which rebuilds the facts and
 * items and picks the code or no-code layout from withoutCode; toggleNoCode flips that flag and
 * draws again. A one-second ticker runs between onResume and onPause and redraws only the chrome,
 * not the order. If the order has left the store, render sends the screen back to the queue and
 * handOver does nothing.
 */
package com.garbevia.bestring.kds.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.signin.Session;
import com.garbevia.bestring.kds.signin.SessionHolder;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.List;

/**
 * The handover screen: the pickup code, the order's facts and items, and the button that marks
 * the order as picked up.
 *
 * <p>A guest without a code can still be served: the no-code button swaps the code for a warning
 * and asks for confirmation before the handover.</p>
 */
public class PickupActivity extends AppCompatActivity {

    /** Intent key: the {@code orderId} of the order being handed over. */
    public static final String EXTRA_ORDER_ID = "orderId";

    /**
     * Period of the chrome redraw: 1000 ms refreshes the chrome's time-based text once a second.
     */
    private static final long TICK_MS = 1000L;

    private Chrome chrome;
    private QueueStore store;
    private String orderId;

    private Button confirm;
    private TextView ask;
    private TextView code;
    private TextView guestName;
    private TextView destination;
    private TextView warning;
    private LinearLayout facts;
    private TextView itemCount;
    private LinearLayout items;
    private Button noCode;
    private View buttonGap;

    /** Whether the guest has said they have no code; flipped by the no-code button. */
    private boolean withoutCode;

    /**
     * Bound to the main looper, so tick runs on the UI thread and may touch views.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Tick posts itself again each time, so the single post in onResume keeps it running until
     * onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Only the chrome is redrawn; the waiting time in the facts is worked out once per
            // render and stays fixed until the next render.
            chrome.render(System.currentTimeMillis());
            ticker.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the id travels in the intent; the order itself is read from the store.
        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        store = QueueActivity.QueueHolder.store();

        ask = findViewById(R.id.pickupAsk);
        code = findViewById(R.id.pickupCode);
        guestName = findViewById(R.id.pickupName);
        destination = findViewById(R.id.pickupDestination);
        facts = findViewById(R.id.pickupFacts);
        ScrollHint.attach(findViewById(R.id.pickupPane), findViewById(R.id.pickupMoreBelow));
        items = findViewById(R.id.pickupItems);
        itemCount = findViewById(R.id.pickupItemCount);
        warning = findViewById(R.id.pickupWarning);
        confirm = findViewById(R.id.pickupConfirm);
        noCode = findViewById(R.id.pickupNoCode);
        buttonGap = findViewById(R.id.pickupButtonGap);

        chrome = new Chrome(this, store);
        chrome.showBackToQueue(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QueueActivity.returnTo(PickupActivity.this);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handOver();
            }
        });

        noCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNoCode();
            }
        });

        // When the order is already gone, this first render returns straight to the queue.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the chrome is drawn at once on resume and not a second
        // later.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending tick breaks the self-posting loop while the screen is hidden.
        ticker.removeCallbacks(tick);
    }

    /** The order on screen, or {@code null} once it has left the queue. */
    private QueueOrder currentOrder() {
        // Linear scan that returns the first order whose id matches.
        for (QueueOrder order : store.getOrders()) {
            if (order.getOrderId().equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    // --- drawing -----------------------------------------------------------

    private void render() {
        // Looked up again on every render, so an order removed from the store since the last draw
        // sends the screen back.
        QueueOrder order = currentOrder();
        if (order == null) {
            // Nothing to hand over any more; back to the queue.
            KdsLog.info("pickup", "order " + orderId + " is no longer in the queue; closing");
            QueueActivity.returnTo(this);
            return;
        }

        guestName.setText(order.getGuestName());

        renderFacts(order);

        String where = order.getDestinationName();
        // A null destination and an empty one both mean a counter pickup.
        boolean delivering = where != null && !where.isEmpty();
        destination.setVisibility(delivering ? View.VISIBLE : View.GONE);
        if (delivering) {
            destination.setText(where);
        }

        renderItems(order);

        if (!withoutCode) {
            // The normal check: the code itself.
            code.setVisibility(View.VISIBLE);
            code.setText(order.getPickupCode());
            warning.setVisibility(View.GONE);
            confirm.setText(delivering ? R.string.kds_deliver_it : R.string.kds_hand_it_over);
            // Asking for the code and the no-code answer are for counter pickups; a delivery
            // shows neither control.
            ask.setVisibility(delivering ? View.GONE : View.VISIBLE);
            noCode.setVisibility(delivering ? View.GONE : View.VISIBLE);
            buttonGap.setVisibility(delivering ? View.GONE : View.VISIBLE);
            if (!delivering) {
                ask.setText(R.string.kds_ask_for_code);
                noCode.setText(R.string.kds_no_code);
            }
            // Stops here so the no-code settings below never override the normal check.
            return;
        }

        // No code: the code leaves the screen and a warning takes its place.
        ask.setVisibility(View.VISIBLE);
        noCode.setVisibility(View.VISIBLE);
        buttonGap.setVisibility(View.VISIBLE);
        ask.setText(R.string.kds_no_code_ask);
        code.setVisibility(View.GONE);
        warning.setVisibility(View.VISIBLE);

        // The warning names the signed-in clerk.
        Session session = SessionHolder.get();
        // With no session the clerk's name is formatted in as an empty string.
        warning.setText(getString(R.string.kds_no_code_warning,
                session == null ? "" : session.getClerkName()));

        confirm.setText(R.string.kds_no_code_confirm);
        noCode.setText(R.string.kds_no_code_cancel);
    }

    private void toggleNoCode() {
        // Each tap flips the flag, so a second tap brings back the code check.
        withoutCode = !withoutCode;
        KdsLog.info("pickup", withoutCode
                ? "guest has no code; asking for confirmation" : "back to the code check");
        render();
    }

    private void renderFacts(QueueOrder order) {
        // Cleared first so repeated renders do not stack duplicate rows.
        facts.removeAllViews();
        String zone = VendorApiHolder.get(this).eventTimeZone();
        DetailActivity.addFact(facts, getString(R.string.kds_detail_ordered_label),
                DetailActivity.fullDateTime(order.getPlacedAtMs(), zone));
        // indexOf gives a 0-based position, or -1 when not found, and it is passed to
        // positionLabel unchanged.
        DetailActivity.addFact(facts, getString(R.string.kds_detail_in_line_label),
                DetailPresenter.positionLabel(store.getOrders().indexOf(order)));
        DetailActivity.addFact(facts, getString(R.string.kds_detail_waiting_label),
                QueuePresenter.formatElapsed(order.elapsedMs(System.currentTimeMillis())));
        DetailActivity.addMessagingFact(facts, order);
    }

    private void renderItems(QueueOrder order) {
        items.removeAllViews();
        List<LineItem> lines = order.getItems();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (LineItem line : lines) {
            View row = inflater.inflate(R.layout.item_pickup_line, items, false);
            ((TextView) row.findViewById(R.id.lineQty)).setText(String.valueOf(line.getQuantity()));
            ((TextView) row.findViewById(R.id.lineName)).setText(line.getName());
            items.addView(row);
        }
        // Counts units, not lines: two burgers and one fries give 3 and the plural string; only a
        // total of exactly 1 uses the singular, so 0 is plural too.
        int total = 0;
        for (LineItem line : lines) {
            total += line.getQuantity();
        }
        itemCount.setText(getString(total == 1 ? R.string.kds_item_count : R.string.kds_item_count_plural,
                total));
    }

    // --- the handover ------------------------------------------------------

    private void handOver() {
        // Looked up again at tap time; if the order left the store after the last render, the tap
        // does nothing.
        final QueueOrder order = currentOrder();
        if (order == null) {
            return;
        }
        KdsLog.info("pickup", "handed over " + order.getPickupCode()
                + (withoutCode ? " WITHOUT a code" : ""));
        // Time and clerk are taken on the main thread before the write is queued, so the record
        // holds the moment of the tap and not the moment the write thread runs.
        final long now = System.currentTimeMillis();
        final long userId = DetailActivity.clerkId();
        // The write goes off the main thread; the screen returns to the queue at once.
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                Writes.pickups(PickupActivity.this).markPickedUp(order, userId, now);
            }
        });
        // Returns without waiting, so the picked-up write may still be pending when the queue
        // shows.
        QueueActivity.returnTo(this);
    }
}
