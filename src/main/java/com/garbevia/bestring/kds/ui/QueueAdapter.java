package com.garbevia.bestring.kds.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.ui.andon.HazardDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the ticket deck. The lane decides which orders arrive ({@link
 * QueuePresenter#visibleOrders()}), not how they render, except that a {@code READY}
 * ticket inverts to the ready colours.
 *
 * <p>The elapsed clock is ticked in place rather than re-bound: {@link #tickClocks} walks
 * the live holders and rewrites only the clocks whose minute or band changed.
 *
 * <p>Ticket type sizes are applied explicitly rather than through auto-sizing.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.TicketHolder> {

    /** What the ticket asks of the expo when it is tapped or a button is pressed. */
    public interface OnTicketTapped {
        void onTicketTapped(QueueOrder order);

        void onTicketAdvanced(QueueOrder order, int newStatus);

        void onTicketHandOver(QueueOrder order);
    }

    /** Item lines are bold, one fixed-height row each, at this size. */
    private static final float ITEM_TEXT_DP = 22f;

    /**
     * The adapter keeps its own list, filled only by refresh, so a bind position always indexes
     * the snapshot the deck was last told about, even if the store moves on.
     */
    private final List<QueueOrder> orders = new ArrayList<>();
    private final QueuePresenter presenter;
    private final OnTicketTapped listener;

    /** The instant the last clock read used; the relative times are measured from it. */
    private long nowMs = System.currentTimeMillis();
    /** The producer link, drawn as the stale rule on tickets that are not ready. */
    private AndonLevel connection = AndonLevel.OK;

    public QueueAdapter(QueuePresenter presenter, OnTicketTapped listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    /** Replaces the deck from a fresh snapshot and records the instant it was read. */
    public void refresh(long nowMs, AndonLevel connection) {
        // Stored before notifyDataSetChanged so every bind that follows measures elapsed time from
        // the same instant as the snapshot.
        this.nowMs = nowMs;
        this.connection = connection;
        orders.clear();
        orders.addAll(presenter.visibleOrders());
        // A full rebind is needed rather than per-item notifications, because the ordinal drawn on
        // each ticket (position + 1) shifts whenever an earlier order leaves.
        notifyDataSetChanged();
    }

    /**
     * Advances the elapsed clock without rebinding the deck. Walks the live ticket
     * holders, writes each changed clock and any band edge it crossed, and leaves the rest.
     *
     * @return how many tickets were touched
     */
    public int tickClocks(RecyclerView list, long nowMs) {
        // Also stored so a ticket scrolled in after this tick binds with the same instant the
        // visible clocks now show.
        this.nowMs = nowMs;
        int touched = 0;
        // Only attached children are walked; recycled and off-screen holders get a fresh clock
        // when they are next bound.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder held = list.getChildViewHolder(list.getChildAt(i));
            if (held instanceof TicketHolder && applyClock((TicketHolder) held, nowMs)) {
                touched++;
            }
        }
        return touched;
    }

    /** Writes one ticket's clock; {@code true} when a value actually moved. */
    private boolean applyClock(TicketHolder holder, long nowMs) {
        // Null until the holder's first bind.
        QueueOrder order = holder.order;
        if (order == null) {
            return false;
        }
        // The clock text only changes per whole minute, so comparing minutes makes a tick inside
        // the same minute a no-op, e.g. 125000 ms and 179000 ms are both 2.
        long minutes = order.elapsedMs(nowMs) / 60000L;
        QueuePresenter.Timeliness band = presenter.timeliness(order, nowMs);
        if (minutes == holder.drawnMinutes && band == holder.drawnBand) {
            return false;
        }
        // Only the figure and its band changed, so restyle the two things time can move —
        // the number and its band — and leave the rest of the bound ticket alone.
        boolean ready = order.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP;
        int ink = color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink);
        // bindElapsed repaints the text, re-tints, and records the drawn minute and band.
        bindElapsed(holder, order, ready, ink);
        return true;
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TicketHolder holder = new TicketHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_queue_ticket, parent, false));
        // Listeners are attached once per holder and read holder.order at click time, so a rebind
        // retargets them without reassigning. The null checks cover a click before the first bind.
        holder.body.setOnClickListener(v -> {
            if (holder.order != null) {
                listener.onTicketTapped(holder.order);
            }
        });
        holder.primary.setOnClickListener(v -> {
            QueueOrder order = holder.order;
            if (order == null) {
                return;
            }
            // The status is read at click time, not at bind time.
            if (order.getFulfillmentStatus() == QueueOrder.READY_FOR_PICKUP) {
                // A ready ticket is handed over (or delivered) through the listener.
                listener.onTicketHandOver(order);
            } else {
                // Both a new ticket and one in preparation go straight to ready (2).
                listener.onTicketAdvanced(order, QueueOrder.READY_FOR_PICKUP);
            }
        });
        holder.secondary.setOnClickListener(v -> {
            if (holder.order != null) {
                // The secondary button is visible only on new tickets (status 0), so this moves a
                // ticket to in preparation (1).
                listener.onTicketAdvanced(holder.order, QueueOrder.PREPARING);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TicketHolder holder, int position) {
        QueueOrder order = orders.get(position);
        // Kept on the holder for the click handlers and for tickClocks.
        holder.order = order;
        int status = order.getFulfillmentStatus();
        boolean ready = status == QueueOrder.READY_FOR_PICKUP;
        boolean working = status == QueueOrder.PREPARING;
        holder.card.setBackgroundResource(ready ? R.drawable.bg_ticket_ready : R.drawable.bg_ticket);
        bindStaleRule(holder, ready);

        int ink = color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink);
        // On a ready ticket the muted ink is the same colour as the main ink; the muting there is
        // done by the 0.88 alpha instead.
        int inkMuted = color(holder, ready ? R.color.kds_ready_ink : R.color.kds_ink2);

        // Position is the ordinal on this lane.
        holder.position.setText(String.valueOf(position + 1));
        holder.position.setTextColor(inkMuted);
        holder.position.setAlpha(ready ? 0.88f : 1f);

        holder.code.setText(order.getPickupCode());
        holder.code.setTextColor(ink);

        /* The pickup code is larger on a ready ticket, in a fixed-height block sized
           to match. */
        holder.code.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ready ? 56f : 44f);
        // Set on every bind because a recycled holder may switch between ready and not. Editing
        // LayoutParams in place does not trigger layout, hence the requestLayout below.
        holder.code.getLayoutParams().height = holder.itemView.getResources().getDimensionPixelSize(
                ready ? R.dimen.kds_code_line_ready : R.dimen.kds_code_line);
        holder.code.requestLayout();

        String destination = order.getDestinationName();
        boolean hasDestination = destination != null && !destination.isEmpty();
        // A null or empty destination is GONE, so it takes no space.
        holder.destination.setVisibility(hasDestination ? View.VISIBLE : View.GONE);
        if (hasDestination) {
            holder.destination.setText(destination);
            holder.destination.setTextColor(ink);
        }

        // The name steps back (faded) on a ready ticket rather than disappearing.
        holder.name.setText(order.getGuestName());
        holder.name.setTextColor(inkMuted);
        holder.name.setAlpha(ready ? 0.88f : 1f);

        // This also records the drawn minute and band that the next tickClocks compares against.
        bindElapsed(holder, order, ready, ink);

        bindItems(holder, order, ink, inkMuted);

        // The flag and hazard stripe mark a ticket in preparation.
        holder.flag.setVisibility(working ? View.VISIBLE : View.GONE);
        holder.flag.setTextColor(inkMuted);
        holder.workingStripe.setVisibility(working ? View.VISIBLE : View.GONE);
        if (working) {
            // With a density of 2.0, the 6 dp stripe unit is 12 px, and the start padding below is
            // 64 px while working and 32 px otherwise.
            holder.workingStripe.setBackground(new HazardDrawable(
                    color(holder, R.color.kds_paper), 6 * holder.itemView.getResources().getDisplayMetrics().density));
            holder.body.setPadding((int) (32 * holder.itemView.getResources().getDisplayMetrics().density),
                    holder.body.getPaddingTop(), holder.body.getPaddingEnd(), holder.body.getPaddingBottom());
        } else {
            // The padding is reset in both branches because a recycled holder keeps whatever
            // padding its last ticket had.
            holder.body.setPadding((int) (16 * holder.itemView.getResources().getDisplayMetrics().density),
                    holder.body.getPaddingTop(), holder.body.getPaddingEnd(), holder.body.getPaddingBottom());
        }

        bindActions(holder, status, ready);
    }

    /** Shows the stale rule on tickets the producer link no longer vouches for. */
    private void bindStaleRule(TicketHolder holder, boolean ready) {
        // The rule is never shown on ready tickets or when the link is OFF. Any level other than
        // OK, OFF or WARN is drawn in the alert colour.
        boolean stale = !ready && connection != AndonLevel.OK && connection != AndonLevel.OFF;
        holder.staleRule.setVisibility(stale ? View.VISIBLE : View.GONE);
        if (stale) {
            holder.staleRule.setBackgroundResource(
                    connection == AndonLevel.WARN ? R.color.kds_warn : R.color.kds_alert);
        }
    }

    /**
     * Writes the elapsed clock and styles it by its timeliness band: a late or warn
     * background when the ticket is behind (a filled one on a ready ticket), plain ink
     * when on track. Records the drawn minute and band for {@link #tickClocks}.
     */
    private void bindElapsed(TicketHolder holder, QueueOrder order, boolean ready, int ink) {
        // Uses this.nowMs, the instant set by the last refresh or tickClocks.
        long elapsedMs = order.elapsedMs(nowMs);
        holder.elapsed.setText(QueuePresenter.formatElapsed(elapsedMs));
        QueuePresenter.Timeliness band = presenter.timeliness(order, nowMs);
        // Computed exactly as in applyClock so the two minute counts compare equal.
        holder.drawnMinutes = elapsedMs / 60000L;
        holder.drawnBand = band;
        // Every branch sets both background and text colour, because a recycled view still carries
        // the previous band's styling.
        switch (band) {
            case ALERT:
                holder.elapsed.setBackgroundResource(
                        ready ? R.drawable.bg_elapsed_filled : R.drawable.bg_elapsed_late);
                holder.elapsed.setTextColor(
                        color(holder, ready ? R.color.kds_alert_text : R.color.kds_paper));
                break;
            case WARN:
                holder.elapsed.setBackgroundResource(
                        ready ? R.drawable.bg_elapsed_filled : R.drawable.bg_elapsed_warn);
                // A ready ticket in the warn band uses the normal ink on its filled background,
                // not the ready ink.
                holder.elapsed.setTextColor(ready ? color(holder, R.color.kds_ink) : ink);
                break;
            case NORMAL:
            default:
                holder.elapsed.setBackground(null); // on-track: plain readable ink
                holder.elapsed.setTextColor(ink);
                break;
        }
    }

    /** The item lines plus the ticket's item count. */
    private void bindItems(TicketHolder holder, QueueOrder order, int ink, int inkMuted) {
        List<LineItem> items = order.getItems();
        bindItemLines(holder, items, ink);
        // Hidden at zero or below. The count is passed twice, once to pick the plural form and
        // once as its format argument.
        int itemCount = DetailPresenter.itemCount(order);
        holder.more.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        holder.more.setTextColor(inkMuted);
        if (itemCount > 0) {
            holder.more.setText(holder.itemView.getResources()
                    .getQuantityString(R.plurals.kds_ticket_item_count, itemCount, itemCount));
        }
    }

    /**
     * Styles the action buttons: a ready ticket offers deliver (when it has a destination)
     * or hand-over; a new ticket offers start and ready; one in preparation offers ready.
     */
    private void bindActions(TicketHolder holder, int status, boolean ready) {
        // Reset first because a recycled holder may still show the secondary button from a new
        // ticket.
        holder.secondary.setVisibility(View.GONE);
        holder.primary.setBackgroundResource(ready ? R.drawable.bg_action_ready : R.drawable.bg_action_ink);
        holder.primary.setTextColor(color(holder, ready ? R.color.kds_ready : R.color.kds_paper));
        if (ready) {
            // A ticket with a destination is delivered rather than handed over.
            String destination = holder.order == null ? null : holder.order.getDestinationName();
            boolean isDelivery = destination != null && !destination.isEmpty();
            holder.primary.setText(isDelivery
                    ? R.string.kds_action_deliver
                    : R.string.kds_action_hand_over);
        } else if (status == QueueOrder.PLACED) {
            holder.secondary.setVisibility(View.VISIBLE);
            holder.secondary.setText(R.string.kds_action_start);
            holder.primary.setText(R.string.kds_action_ready);
        } else {
            holder.primary.setText(R.string.kds_action_ready);
        }
    }

    /**
     * Binds the item lines, reusing child views and only adding lines when the ticket
     * has more items than the host already holds; spare lines are hidden.
     */
    private void bindItemLines(TicketHolder holder, List<LineItem> items, int ink) {
        LinearLayout host = holder.items;
        // Lines are added but never removed. A holder bound to 5 items and then 2 keeps 5 children
        // and hides the last 3.
        while (host.getChildCount() < items.size()) {
            TextView line = new TextView(host.getContext());
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setIncludeFontPadding(false); // optical centring, like the code/clock
            line.setGravity(Gravity.CENTER_VERTICAL);
            // Passing the current typeface keeps the default family and only adds bold.
            line.setTypeface(line.getTypeface(), Typeface.BOLD);
            line.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ITEM_TEXT_DP);
            // Fixed row height + ellipsize: each line is exactly one row, and overflow
            // truncates with "…" rather than clipping.
            host.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    host.getResources().getDimensionPixelSize(R.dimen.kds_item_line)));
        }
        for (int i = 0; i < host.getChildCount(); i++) {
            TextView line = (TextView) host.getChildAt(i);
            if (i >= items.size()) {
                line.setVisibility(View.GONE);
                continue;
            }
            LineItem item = items.get(i);
            StringBuilder text = new StringBuilder();
            // With quantity 2 and name "Latte", this builds "2 × Latte". Only the first modifier
            // is appended.
            text.append(item.getQuantity()).append(" \u00D7 ").append(item.getName());
            if (!item.getModifiers().isEmpty()) {
                text.append("  \u00B7 ").append(item.getModifiers().get(0));
            }
            // Made visible again because this line may have been hidden by an earlier, shorter
            // ticket.
            line.setVisibility(View.VISIBLE);
            line.setText(text.toString());
            line.setTextColor(ink);
        }
    }

    private static int color(TicketHolder holder, int res) {
        return ContextCompat.getColor(holder.itemView.getContext(), res);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /** Everything one ticket shows, plus the order it currently renders. */
    static class TicketHolder extends RecyclerView.ViewHolder {
        final View card;
        final View body;
        final View workingStripe;
        final View staleRule;
        final TextView position;
        final TextView code;
        final TextView elapsed;
        final TextView name;
        final TextView destination;
        final TextView flag;
        final TextView more;
        final LinearLayout items;
        final Button primary;
        final Button secondary;

        /**
         * Null until the first bind. The click handlers and tickClocks skip a holder while it is
         * null.
         */
        QueueOrder order;
        /** minutes on the last successful bind-or-tick — {@code Long.MIN_VALUE} before any. */
        long drawnMinutes = Long.MIN_VALUE;
        /** the band on that tick, so a crossing is recolored from a stored fact. */
        QueuePresenter.Timeliness drawnBand;

        TicketHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ticketCard);
            body = itemView.findViewById(R.id.ticketBody);
            workingStripe = itemView.findViewById(R.id.ticketWorkingStripe);
            staleRule = itemView.findViewById(R.id.ticketStaleRule);
            position = itemView.findViewById(R.id.ticketPos);
            code = itemView.findViewById(R.id.ticketCode);
            elapsed = itemView.findViewById(R.id.ticketElapsed);
            name = itemView.findViewById(R.id.ticketName);
            destination = itemView.findViewById(R.id.ticketDestination);
            flag = itemView.findViewById(R.id.ticketFlag);
            more = itemView.findViewById(R.id.ticketMore);
            items = itemView.findViewById(R.id.ticketItems);
            primary = itemView.findViewById(R.id.ticketActionPrimary);
            secondary = itemView.findViewById(R.id.ticketActionSecondary);
        }
    }
}
