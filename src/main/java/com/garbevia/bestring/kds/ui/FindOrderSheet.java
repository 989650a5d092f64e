/*
 * Shows a dialog for finding an order, either by typing a pickup code on an on-screen keypad or by
 * browsing the locally held orders sorted by guest name. show sets up the dialog window and hands
 * it to a Controller, which holds the typed code, the focused box and the replacing flag, and
 * redraws the code boxes after every change. Code searches and the vendor's previous-orders fetch
 * run on their own threads and post their results back to the UI thread, where they are added to
 * the results list. Tapping an order row starts DetailActivity with that order's id, and the
 * dialog is then dismissed.
 */
package com.garbevia.bestring.kds.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.garbevia.bestring.kds.net.VendorApi;
import com.garbevia.bestring.kds.net.VendorApiHolder;
import com.garbevia.bestring.kds.queue.QueueOrder;
import com.garbevia.bestring.kds.queue.QueueStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The FIND sheet — a 4-character code pad plus a by-name list of the local orders. Code
 * lookups and the previous-orders list are fetched from the vendor ({@link VendorApi}).
 *
 * Opening an order from the sheet suppresses the activity transition
 * (overridePendingTransition(0,0)) and dismisses the sheet.
 */
public class FindOrderSheet {

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private FindOrderSheet() {
    }

    /**
     * Builds the dialog, and a new Controller for it, on every call; nothing is kept between
     * openings, so each sheet starts on the code tab with empty boxes.
     */
    public static void show(Activity activity, QueueStore store) {
        final Dialog dialog = new Dialog(activity);
        // Must be requested before setContentView, which follows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(activity).inflate(R.layout.sheet_find, null);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the sheet layout's own drawable show without
            // the default dialog frame around it.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(
                    activity.getResources().getDimensionPixelSize(R.dimen.kds_sheet_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The Controller owns all listeners and shows the dialog itself in start, so it must be
        // constructed after setContentView, when the ids below can be found in content.
        new Controller(activity, dialog, content, store).start();
    }

    /** State and views of one open sheet. */
    private static final class Controller {
        private final Activity activity;
        private final Dialog dialog;
        private final View content;
        private final QueueStore store;
        private final LinearLayout cells;
        private final LinearLayout keypad;
        private final LinearLayout results;
        private final TextView hint;
        private final Button byCode;
        private final Button byName;
        private final Button delete;

        /** The characters typed so far (<= 4); shown in the cells. */
        private String typed = "";
        /** Index of the focused box. */
        private int focus = 0;
        /**
         * True once a search has finished: the next keystroke clears the boxes and starts a
         * fresh code.
         */
        private boolean replacing = false;
        private boolean codeTab = true;

        /**
         * Only looks up views; listeners and the first render wait for start.
         */
        Controller(Activity activity, Dialog dialog, View content, QueueStore store) {
            this.activity = activity;
            this.dialog = dialog;
            this.content = content;
            this.store = store;
            cells = content.findViewById(R.id.findCells);
            keypad = content.findViewById(R.id.findKeypad);
            results = content.findViewById(R.id.findResults);
            hint = content.findViewById(R.id.findHint);
            byCode = content.findViewById(R.id.findByCode);
            byName = content.findViewById(R.id.findByName);
            delete = content.findViewById(R.id.findDelete);
        }

        /**
         * The keypad and the boxes are built before dialog.show so the sheet never appears empty.
         */
        void start() {
            buildKeypad();
            renderCells();

            content.findViewById(R.id.findClose).setOnClickListener(v -> dialog.dismiss());
            byCode.setOnClickListener(v -> setTab(true));
            byName.setOnClickListener(v -> setTab(false));
            delete.setOnClickListener(v -> {
                // Nothing to delete; leaves focus, the replacing flag and the results untouched.
                if (typed.isEmpty()) return;
                // Backspace removes the last character and focuses its box.
                typed = typed.substring(0, typed.length() - 1);
                // Focus moves to the box just emptied, e.g. "ABC" becomes "AB" with focus on index
                // 2, so the next key refills that same box.
                focus = typed.length();
                // Clearing replacing means a backspace after a search edits the searched code
                // rather than starting a fresh one.
                replacing = false;
                // Results from an earlier search no longer match the edited code, so they are
                // cleared.
                results.removeAllViews();
                renderCells();
            });

            dialog.show();
        }

        /**
         * Swaps the ink and outline styles between the two tab buttons, shows the code controls
         * only on the code tab, and resets that tab's state.
         */
        private void setTab(boolean code) {
            codeTab = code;
            results.removeAllViews();
            byCode.setBackgroundResource(code
                    ? R.drawable.bg_button_ink : R.drawable.bg_button_outline);
            byCode.setTextColor(color(code ? R.color.kds_paper : R.color.kds_ink2));
            byName.setBackgroundResource(code
                    ? R.drawable.bg_button_outline : R.drawable.bg_button_ink);
            byName.setTextColor(color(code ? R.color.kds_ink2 : R.color.kds_paper));
            cells.setVisibility(code ? View.VISIBLE : View.GONE);
            keypad.setVisibility(code ? View.VISIBLE : View.GONE);
            delete.setVisibility(code ? View.VISIBLE : View.GONE);
            hint.setVisibility(code ? View.VISIBLE : View.GONE);
            // Returning to the code tab always starts from empty boxes, so a code typed earlier is
            // not kept.
            if (code) {
                typed = "";
                focus = 0;
                replacing = false;
                renderCells();
                hint.setText(R.string.kds_find_hint);
            } else {
                renderNameList();
            }
        }

        /**
         * Lists the local orders alphabetically by guest name, then appends the vendor's
         * previous orders.
         */
        private void renderNameList() {
            // Also removes the loading row of a previous-orders fetch still in flight; that
            // fetch's later removeView then has nothing to remove, but it still appends its
            // summary row.
            results.removeAllViews();
            List<QueueOrder> orders = store.getOrders();
            // Sorts, in place, the list that store.getOrders returned, comparing guest names
            // without regard to case, so "anna" comes before "Ben".
            Collections.sort(orders, new Comparator<QueueOrder>() {
                @Override public int compare(QueueOrder a, QueueOrder b) {
                    return a.getGuestName().compareToIgnoreCase(b.getGuestName());
                }
            });
            if (orders.isEmpty()) {
                hint.setVisibility(View.VISIBLE);
                hint.setText(R.string.kds_find_no_open_orders);
                // The local list is empty but the vendor fetch still runs, so the hint and the
                // previous-orders row can show together.
                fetchPreviousByName(); // previous orders may still exist at the vendor
                return;
            }
            for (QueueOrder order : orders) addResultRow(order);
            hint.setVisibility(View.GONE);

            fetchPreviousByName();
        }

        /**
         * Fetches the previous orders in the background. A failed fetch renders nothing. While
         * it's in flight a dimmed loading row occupies the spot.
         */
        private void fetchPreviousByName() {
            // Reuses the menu-row layout with an empty value so the placeholder has the same
            // height as the summary row that replaces it.
            final View loading = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            ((TextView) loading.findViewById(R.id.menuRowLabel))
                    .setText(R.string.kds_find_previous_loading);
            ((TextView) loading.findViewById(R.id.menuRowValue)).setText("");
            loading.setAlpha(0.5f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            results.addView(loading, lp);

            // The vendor call runs off the UI thread; a null result stands for failure, and only
            // the loading row is removed then.
            new Thread(new Runnable() {
                @Override public void run() {
                    List<QueueOrder> previous = null;
                    try {
                        previous = VendorApiHolder.get(activity).previous();
                    } catch (Exception e) {
                        KdsLog.warn("find", "previous orders by name failed", e);
                    }
                    // Copied into a final local so the posted Runnable can read it.
                    final List<QueueOrder> found = previous;
                    post(new Runnable() {
                        @Override public void run() {
                            // The loading row is removed before the summary row is added, so the
                            // two never show together.
                            results.removeView(loading);
                            if (found != null) addPreviousSeparator(found);
                        }
                    });
                }
            }, "KdsFindPrev").start();
        }

        /**
         * Adds one row summarizing the previous orders as a count; when there are any, tapping
         * it expands them inline. Shared by the code tab and the by-name tab.
         */
        private void addPreviousSeparator(final List<QueueOrder> previous) {
            // Inflated with results as the parent only for layout params; attachToRoot false lets
            // addView below set its own margins.
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            TextView label = row.findViewById(R.id.menuRowLabel);
            TextView value = row.findViewById(R.id.menuRowValue);
            value.setText("");
            // A null or empty list gives the disabled "none" row, which has no click listener.
            boolean any = previous != null && !previous.isEmpty();
            label.setText(any
                    ? activity.getString(R.string.kds_find_previous, previous.size())
                    : activity.getString(R.string.kds_find_previous_none));
            label.setTextColor(color(any ? R.color.kds_ink : R.color.kds_ink2));
            row.setBackgroundResource(any
                    ? R.drawable.bg_previous_tappable : R.drawable.bg_previous_disabled);
            int pad = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            row.setPadding(pad, pad, pad, pad);
            row.setEnabled(any);
            // Only a row with orders gets a listener; the count in the label comes from
            // previous.size().
            if (any) row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Expand only once.
                    v.setOnClickListener(null);
                    showPrevious(previous);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            results.addView(row, lp);
        }

        /** Stores the previous orders as recent ones, then appends a row for each. */
        private void showPrevious(List<QueueOrder> previous) {
            // The list goes to the store before any row is shown, so rows opened from it can be
            // looked up there by id.
            store.setRecent(previous);
            for (QueueOrder order : previous) addPreviousRow(order);
        }

        /**
         * Builds one tappable row for a past order: pickup code and guest name on the left, and
         * how and when it was completed on the right.
         */
        private void addPreviousRow(final QueueOrder order) {
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            ((TextView) row.findViewById(R.id.menuRowLabel))
                    .setText(order.getPickupCode() + "  " + order.getGuestName());
            // Voided, delivered (has a destination) or handed over.
            boolean delivered = order.getDestinationName() != null
                    && !order.getDestinationName().isEmpty();
            // Voided wins over everything; otherwise a non-empty destination name means delivered
            // and anything else means handed over. E.g. a voided order that also has a destination
            // still shows the voided text.
            int fate = order.isVoided() ? R.string.kds_find_was_voided
                    : delivered ? R.string.kds_find_delivered : R.string.kds_find_handed_over;
            ((TextView) row.findViewById(R.id.menuRowValue))
                    .setText(activity.getString(fate,
                            DetailActivity.clockTime(order.getFulfilledAtMs())));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // EXTRA_PREVIOUS set to true tells DetailActivity this order came from
                    // the vendor's previous list.
                    activity.startActivity(new Intent(activity, DetailActivity.class)
                            .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId())
                            .putExtra(DetailActivity.EXTRA_PREVIOUS, true));
                    // Passing 0 and 0 removes the enter and exit animations, so DetailActivity
                    // appears at once.
                    activity.overridePendingTransition(0, 0);
                    // The sheet is dismissed after the activity starts, so it does not stay above
                    // the detail screen.
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            results.addView(row, lp);
        }

        /**
         * Rebuilds every box from typed and focus, so callers change state first and then call
         * this; nothing is patched in place.
         */
        private void renderCells() {
            cells.removeAllViews();
            int size = activity.getResources().getDimensionPixelSize(R.dimen.kds_cell);
            int gap = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp2);
            for (int i = 0; i < PickupCode.LENGTH; i++) {
                final int index = i;
                TextView cell = new TextView(activity);
                // Only the box at index focus gets the focused background.
                cell.setBackgroundResource(i == focus
                        ? R.drawable.bg_cell_focused : R.drawable.bg_cell);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 56);
                cell.setTypeface(cell.getTypeface(), android.graphics.Typeface.BOLD);
                // Boxes past the end of typed show a placeholder dot in the hair color instead of
                // a character.
                boolean filled = i < typed.length();
                cell.setText(filled ? String.valueOf(typed.charAt(i)) : "·");
                cell.setTextColor(color(filled ? R.color.kds_ink : R.color.kds_hair));
                // Tapping a box focuses it.
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Moving focus also clears replacing, so after a search a tapped box is
                        // overwritten instead of the whole code being reset.
                        focus = index;
                        replacing = false;
                        renderCells();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                if (i > 0) lp.leftMargin = gap;
                cells.addView(cell, lp);
            }
        }

        /**
         * Lays out PickupCode.ALPHABET in rows of eight keys; a new horizontal row starts at each
         * index divisible by eight.
         */
        private void buildKeypad() {
            keypad.removeAllViews();
            final String chars = PickupCode.ALPHABET;
            LinearLayout row = null;
            // Eight keys per row.
            for (int i = 0; i < chars.length(); i++) {
                // Index 0 makes the first row, so row is never null when a key is added.
                if (i % 8 == 0) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Every row but the first has a gap above it.
                    if (i > 0) rp.topMargin = activity.getResources()
                            .getDimensionPixelSize(R.dimen.kds_sp1);
                    keypad.addView(row, rp);
                }
                // Keys after the first in a row get a left gap, e.g. index 9 is the second key of
                // row two, and 9 % 8 = 1 gives it the gap.
                row.addView(key(chars.charAt(i), i % 8 > 0));
            }
        }

        private View key(final char ch, boolean gapBefore) {
            TextView key = new TextView(activity);
            key.setBackgroundResource(R.drawable.bg_key);
            key.setGravity(Gravity.CENTER);
            key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            key.setTypeface(key.getTypeface(), android.graphics.Typeface.BOLD);
            key.setTextColor(color(R.color.kds_ink));
            key.setText(String.valueOf(ch));
            key.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    type(ch);
                }
            });
            // Width 0 with weight 1 shares the row's width equally among its keys.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, activity.getResources().getDimensionPixelSize(R.dimen.kds_key_height), 1f);
            if (gapBefore) lp.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            key.setLayoutParams(lp);
            return key;
        }

        /**
         * Types into the focused box if PickupCode accepts the character, then advances focus;
         * a complete code is searched.
         */
        private void type(char ch) {
            // Rejected characters change nothing: no focus move and no redraw.
            if (!PickupCode.accepts(ch)) return;
            char[] box = boxes();
            // After a search the boxes are rebuilt empty and focus goes back to the first one, so
            // the key just pressed begins a new code.
            if (replacing) {
                // After a search, typing starts a fresh code.
                box = new char[PickupCode.LENGTH];
                focus = 0;
                replacing = false;
            }
            // The box at focus is overwritten, so with "ABC" and focus on index 0, typing x gives
            // "XBC" and focus 1.
            box[focus] = Character.toUpperCase(ch);
            // fromBoxes stops at the first empty box, so a character typed past an empty box is
            // not kept in typed: with "AB", focus tapped to index 3 and C pressed, typed stays
            // "AB".
            typed = fromBoxes(box);
            // A complete code is searched at once; focus is not advanced, and readyForANewCode
            // resets it when the search ends.
            if (PickupCode.isComplete(typed)) {
                renderCells();
                search(typed);
                return;
            }
            // Focus stops at the last box, so further keys overwrite that box.
            if (focus < PickupCode.LENGTH - 1) focus++;
            renderCells();
        }

        /**
         * Copies typed into a fixed array of PickupCode.LENGTH chars; unfilled slots keep the char
         * value 0 that fromBoxes treats as empty.
         */
        private char[] boxes() {
            char[] box = new char[PickupCode.LENGTH];
            for (int i = 0; i < typed.length() && i < PickupCode.LENGTH; i++) box[i] = typed.charAt(i);
            return box;
        }

        /** The characters up to the first empty box. */
        private String fromBoxes(char[] box) {
            // Capacity is only a size hint; the result can be shorter than PickupCode.LENGTH.
            StringBuilder out = new StringBuilder(PickupCode.LENGTH);
            for (char c : box) {
                if (c == 0) break;
                out.append(c);
            }
            return out.toString();
        }

        /**
         * Replaces the results with a searching message, asks the vendor off the UI thread, then
         * shows the matches or an unreachable message.
         */
        private void search(final String code) {
            if (code == null || code.isEmpty()) return;
            results.removeAllViews();
            addMessage(activity.getString(R.string.kds_find_searching));
            new Thread(new Runnable() {
                @Override public void run() {
                    VendorApi.SearchResult found;
                    try {
                        found = VendorApiHolder.get(activity).search(code);
                    } catch (Exception e) {
                        // A failed lookup is reported apart from "no match".
                        KdsLog.warn("find", "lookup for '" + code + "' failed", e);
                        // Both outcomes end in readyForANewCode, so the next key starts a fresh
                        // code even after a failed lookup.
                        post(new Runnable() {
                            @Override public void run() {
                                results.removeAllViews();
                                addMessage(activity.getString(R.string.kds_find_unreachable));
                                readyForANewCode();
                            }
                        });
                        return;
                    }
                    // Only the sizes of the two lists are logged.
                    KdsLog.info("find", "lookup '" + code + "' matched "
                            + found.open.size() + " open, " + found.previous.size() + " previous");
                    post(new Runnable() {
                        @Override public void run() {
                            // renderResults clears results first, so the searching message goes
                            // away and the previous-orders row comes after the open matches.
                            renderResults(found.open);
                            addPreviousSeparator(found.previous);
                            readyForANewCode();
                        }
                    });
                }
            }, "KdsFind").start();
        }

        /**
         * After a search: the boxes keep the searched code, but the next key starts a new one.
         */
        private void readyForANewCode() {
            // The boxes keep showing the code, focus returns to the first one, and the next key
            // clears the rest, as type does when replacing is set.
            focus = 0;
            replacing = true;
            renderCells();
        }

        /**
         * Clears the list first; an empty list gets the no-match message instead of rows.
         */
        private void renderResults(List<QueueOrder> orders) {
            results.removeAllViews();
            if (orders.isEmpty()) {
                addMessage(activity.getString(R.string.kds_find_no_match));
                return;
            }
            for (QueueOrder order : orders) addResultRow(order);
        }

        /**
         * Builds one row for an open order, showing the time it was placed; unlike addPreviousRow
         * it sends no previous flag.
         */
        private void addResultRow(final QueueOrder order) {
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_menu_row, results, false);
            ((TextView) row.findViewById(R.id.menuRowLabel))
                    .setText(order.getPickupCode() + "  " + order.getGuestName());
            ((TextView) row.findViewById(R.id.menuRowValue))
                    .setText(activity.getString(R.string.kds_find_ordered,
                            DetailActivity.clockTime(order.getPlacedAtMs())));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activity.startActivity(new Intent(activity, DetailActivity.class)
                            .putExtra(DetailActivity.EXTRA_ORDER_ID, order.getOrderId()));
                    activity.overridePendingTransition(0, 0);
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after an existing child get a top gap, so the first row sits flush with
            // the top of the list.
            if (results.getChildCount() > 0) {
                lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.kds_sp1);
            }
            results.addView(row, lp);
        }

        /**
         * Adds a plain bold line of text with default layout params; used for searching, no-match
         * and unreachable.
         */
        private void addMessage(String text) {
            TextView message = new TextView(activity);
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            message.setTypeface(message.getTypeface(), android.graphics.Typeface.BOLD);
            message.setTextColor(color(R.color.kds_ink2));
            message.setText(text);
            results.addView(message);
        }

        /**
         * Background threads call this; runOnUiThread runs the action at once when already on the
         * UI thread and otherwise queues it there.
         */
        private void post(Runnable action) {
            activity.runOnUiThread(action);
        }

        /**
         * Resolves a color resource against the activity's theme through ContextCompat.
         */
        private int color(int resId) {
            return ContextCompat.getColor(activity, resId);
        }
    }
}
