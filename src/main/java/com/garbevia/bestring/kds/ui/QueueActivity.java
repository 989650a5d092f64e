package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.NetworkMonitor;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueuePollService;
import com.garbevia.bestring.kds.queue.QueueSnapshotStore;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.queue.UndoTray;
import com.garbevia.bestring.kds.queue.Writes;
import com.garbevia.bestring.kds.telemetry.KdsLog;
import com.garbevia.bestring.kds.ui.andon.AndonStyler;

import java.util.List;

/**
 * The queue board: the open tickets in the order they were placed, under the chrome, with the
 * connection band, the reason an empty board is empty, and the undo tray for handovers just made.
 *
 * <p>The deck is rebound when a poll changed the queue, when a network cycle changed the connection
 * and when a tap changed an order here; in between, a one-second tick moves the clocks, the chrome,
 * the counts and the tray's countdowns.</p>
 */
public class QueueActivity extends AppCompatActivity implements QueueAdapter.OnTicketTapped {

    /**
     * The clocks and the chrome are redrawn once a second while the board is in front.
     */
    private static final long TICK_MS = 1000L;

    private QueueStore store;
    private QueuePresenter presenter;
    private QueueAdapter adapter;
    private Chrome chrome;
    private AndonStyler styler;

    private RecyclerView list;
    private View emptyState;
    private TextView emptyTitle;
    private TextView emptyHelp;
    private View band;
    private TextView bandTitle;
    private TextView bandSub;
    private LinearLayout undoTray;

    /** The order ids the tray's rows were last built for, so a tick only rewrites the countdowns. */
    private String drawnTrayKey;

    /**
     * Main looper, so tick runs on the UI thread and may touch views.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            adapter.tickClocks(list, now);
            renderAround(now);
            // Reschedules itself. The chain stops only when onPause removes the pending callback.
            ticker.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    /** A poll changed the queue, or a network cycle changed the connection: rebind the deck. */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            render();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);
        // The board stays lit while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        store = QueueHolder.store();
        presenter = new QueuePresenter(store);
        adapter = new QueueAdapter(presenter, this);

        list = findViewById(R.id.queueList);
        // The deck runs left to right, oldest first.
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyHelp = findViewById(R.id.emptyHelp);
        band = findViewById(R.id.band);
        bandTitle = findViewById(R.id.bandTitle);
        bandSub = findViewById(R.id.bandSub);
        undoTray = findViewById(R.id.undoTray);

        chrome = new Chrome(this, store);
        styler = new AndonStyler(this);

        // The last queue this tablet drew, before the first poll.
        QueueHolder.restore(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(QueuePollService.BROADCAST_QUEUE_CHANGED);
        filter.addAction(NetworkMonitor.BROADCAST_NETWORK_CHANGED);
        // Both broadcasts are sent inside this app only (setPackage), so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(changes, filter);
        }
        // Taps and the tray change on the write thread; the redraw goes to the UI thread.
        Writes.setListener(() -> runOnUiThread(redraw));
        UndoTray.setListener(() -> runOnUiThread(redraw));
        // Whatever changed while another screen was in front is drawn now.
        render();
        ticker.post(tick);
        // A poll now whenever the board comes up; the service arms its own alarm for the next ones.
        startService(new Intent(this, QueuePollService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        ticker.removeCallbacks(tick);
        unregisterReceiver(changes);
        Writes.setListener(null);
        UndoTray.setListener(null);
    }

    // --- drawing -----------------------------------------------------------

    /** Rebinds the deck from the store, then everything around it. */
    private void render() {
        long now = System.currentTimeMillis();
        adapter.refresh(now, AndonLevel.of(chrome.connectionLevel(now)));
        renderAround(now);
    }

    /** The chrome, the counts, the band, the empty state and the tray: all but the tickets. */
    private void renderAround(long now) {
        chrome.render(now);
        IndicatorStatusTable.State connection = chrome.connectionLevel(now);
        renderCounts();
        renderBand(connection);
        renderEmpty(presenter.emptyReason(now, connection));
        renderTray(now);
    }

    private void renderCounts() {
        int newOrders = 0;
        int started = 0;
        int ready = 0;
        for (QueueOrder order : store.getOrders()) {
            switch (order.getFulfillmentStatus()) {
                case QueueOrder.PLACED: newOrders++; break;
                case QueueOrder.PREPARING: started++; break;
                case QueueOrder.READY_FOR_PICKUP: ready++; break;
                default: break;
            }
        }
        chrome.setQueueCounts(newOrders, started, ready);
    }

    /** The band says what a connection that is not green means for the board; green hides it. */
    private void renderBand(IndicatorStatusTable.State connection) {
        if (connection == IndicatorStatusTable.State.GREEN) {
            band.setVisibility(View.GONE);
            return;
        }
        band.setVisibility(View.VISIBLE);
        AndonLevel level = AndonLevel.of(connection);
        band.setBackground(styler.background(level, 0f));
        bandTitle.setTextColor(styler.ink(level));
        bandSub.setTextColor(styler.ink(level));
        switch (connection) {
            case RED:
                bandTitle.setText(R.string.kds_band_stop_title);
                bandSub.setText(R.string.kds_band_stop_sub);
                break;
            case YELLOW:
                bandTitle.setText(R.string.kds_band_warn_title);
                bandSub.setText(R.string.kds_band_warn_sub);
                break;
            default:
                bandTitle.setText(R.string.kds_band_unknown_title);
                bandSub.setText(R.string.kds_band_unknown_sub);
                break;
        }
    }

    /** An empty deck says why it is empty, which is not always that there are no orders. */
    private void renderEmpty(QueuePresenter.EmptyReason reason) {
        if (reason == QueuePresenter.EmptyReason.NOT_EMPTY) {
            emptyState.setVisibility(View.GONE);
            return;
        }
        emptyState.setVisibility(View.VISIBLE);
        switch (reason) {
            case UNREACHABLE:
                emptyTitle.setText(R.string.kds_empty_unreachable_title);
                emptyHelp.setText(R.string.kds_empty_unreachable_help);
                break;
            case UNKNOWN:
                emptyTitle.setText(R.string.kds_empty_unknown_title);
                emptyHelp.setText(R.string.kds_empty_unknown_help);
                break;
            case DEGRADED:
                emptyTitle.setText(R.string.kds_empty_degraded_title);
                emptyHelp.setText(R.string.kds_empty_degraded_help);
                break;
            case NEVER_FETCHED:
                emptyTitle.setText(R.string.kds_empty_never_fetched_title);
                emptyHelp.setText(R.string.kds_empty_never_fetched_help);
                break;
            case STALE:
                emptyTitle.setText(R.string.kds_empty_stale_title);
                emptyHelp.setText(R.string.kds_empty_stale_help);
                break;
            default:
                emptyTitle.setText(R.string.kds_empty_quiet_title);
                emptyHelp.setText(R.string.kds_empty_quiet_help);
                break;
        }
    }

    /**
     * One row per handover that can still be undone, newest first, each with its countdown. The
     * rows are rebuilt only when the set of handovers changed; a tick rewrites the countdowns.
     */
    private void renderTray(long now) {
        List<UndoTray.Entry> entries = UndoTray.entries(now);
        StringBuilder key = new StringBuilder();
        for (UndoTray.Entry entry : entries) {
            key.append(entry.getOrderId()).append('\u001f');
        }
        if (!key.toString().equals(drawnTrayKey)) {
            drawnTrayKey = key.toString();
            undoTray.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (final UndoTray.Entry entry : entries) {
                View row = inflater.inflate(R.layout.item_undo_row, undoTray, false);
                ((TextView) row.findViewById(R.id.undoText))
                        .setText(getString(R.string.kds_undo_text, entry.getPickupCode()));
                row.findViewById(R.id.undoAction).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undo(entry.getOrderId());
                    }
                });
                undoTray.addView(row);
            }
        }
        undoTray.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < entries.size(); i++) {
            ((TextView) undoTray.getChildAt(i).findViewById(R.id.undoTimer))
                    .setText(getString(R.string.kds_undo_seconds, entries.get(i).secondsLeft(now)));
        }
    }

    // --- what a ticket asks for --------------------------------------------

    @Override
    public void onTicketTapped(QueueOrder order) {
        startActivity(new Intent(this, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId()));
    }

    /**
     * Start (to 1) and ready (to 2) are queued on the write thread through the taps outbox; the
     * Writes listener redraws the board once the move is applied.
     */
    @Override
    public void onTicketAdvanced(final QueueOrder order, final int newStatus) {
        // Time and clerk are read here on the UI thread, so the write records the moment of the tap.
        final long now = System.currentTimeMillis();
        final long userId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                Writes.taps(QueueActivity.this).advanceTo(order, newStatus, userId, now);
            }
        });
    }

    @Override
    public void onTicketHandOver(QueueOrder order) {
        startActivity(new Intent(this, PickupActivity.class)
                .putExtra(PickupActivity.EXTRA_ORDER_ID, order.getOrderId()));
    }

    /** Walks a handover back on the write thread, then says how it went when it did not. */
    private void undo(final String orderId) {
        final long now = System.currentTimeMillis();
        final long userId = DetailActivity.clerkId();
        Writes.onWriteThread(new Runnable() {
            @Override
            public void run() {
                final UndoTray.Outcome outcome = Writes.pickups(QueueActivity.this)
                        .undoPickup(orderId, userId, now);
                KdsLog.info("queue", "undo of " + orderId + ": " + outcome);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (outcome.message != 0 && !isFinishing()) {
                            Toast.makeText(QueueActivity.this, outcome.message, Toast.LENGTH_LONG).show();
                        }
                        render();
                    }
                });
            }
        });
    }

    /**
     * Brings the board back to the front and closes the screen that asked, so back from the board
     * never returns to a detail or a handover that is done.
     */
    public static void returnTo(Activity from) {
        from.startActivity(new Intent(from, QueueActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        from.finish();
    }

    /*** CLASSES ***/

    /**
     * The one {@link QueueStore} of the process: the board, the other screens, the poll service and
     * the write path all read and change this one.
     */
    public static final class QueueHolder {

        private static QueueStore store;
        /** The snapshot is read once a process, so a signed-out queue never comes back from it. */
        private static boolean restored;

        private QueueHolder() {
        }

        public static synchronized QueueStore store() {
            if (store == null) {
                store = new QueueStore();
            }
            return store;
        }

        /**
         * Fills the store from the last snapshot on disk, once a process and only while nothing has
         * been fetched, so a restarted tablet draws the queue it had before its first poll. The
         * snapshot keeps its own fetch time, so an old one still reads as stale.
         */
        public static synchronized void restore(Context context) {
            if (restored) return;
            restored = true;
            if (store().getFreshness() != QueueStore.Freshness.NEVER_FETCHED) return;
            try (QueueSnapshotStore snapshots = new QueueSnapshotStore(context)) {
                store.restore(snapshots.load(), snapshots.loadFetchedAtMs());
            }
        }
    }
}
