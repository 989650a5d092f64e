package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.queue.LineItem;
import com.garbevia.bestring.kds.queue.QueueOrder;

import java.util.Collections;
import java.util.List;

/**
 * A user-initiated void's three steps: pick what is being voided, confirm
 * it, get it approved.
 */
public class VoidPresenter {

    /** The three steps of a void. */
    public enum Stage {
        PICK,
        CONFIRM,
        APPROVE
    }

    /** The reason for a void, chosen from a fixed list rather than typed. */
    public enum Reason {
        OUT_OF_THIS_ITEM,
        MADE_IN_ERROR,
        GUEST_CHANGED_THEIR_MIND,
        GUEST_NEVER_CAME
    }

    private final QueueOrder order;

    /**
     * Every void starts at PICK. setStage accepts any stage in any order; no order is enforced
     * here.
     */
    private Stage stage = Stage.PICK;
    /**
     * Stays null until a reason is chosen; isReady depends on it.
     */
    private Reason reason;

    public VoidPresenter(QueueOrder order) {
        this.order = order;
    }

    public QueueOrder getOrder() {
        return order;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    /**
     * Whole tickets only.
     *
     * @return every line on the ticket.
     */
    public List<LineItem> lines() {
        return order.getItems();
    }

    /** How many units the void takes off the board. */
    public int units() {
        // The sum of the line quantities: lines of 2, 1 and 3 give 6. A ticket with no lines gives
        // 0.
        int n = 0;
        for (LineItem line : order.getItems()) {
            n += line.getQuantity();
        }
        return n;
    }

    /**
     * The line ids to send with the void — always none (see {@link #lines()}):
     * an empty list with a chosen reason is a whole-ticket void.
     */
    public List<Long> idsToSend() {
        // The list is immutable, so callers cannot add ids to it.
        return Collections.emptyList();
    }

    /** Whether the ticket has lines and a reason has been chosen. */
    public boolean isReady() {
        // A ticket with no lines is never ready, even with a reason chosen.
        return !order.getItems().isEmpty() && reason != null;
    }
}
