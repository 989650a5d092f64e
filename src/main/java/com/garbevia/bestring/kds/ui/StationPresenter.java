package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.station.StationState;

/**
 * The station sheet's decisions: how to word the station's state, which change it offers, and
 * when closing needs a warning.
 */
public final class StationPresenter {

    private StationPresenter() {
    }

    /** The station's state as the sheet and the menu word it. */
    public enum StatusLine {
        OPEN, CLOSED_HERE, CLOSED_BY_OPS
    }

    /** The one change the sheet offers. */
    public enum Action {
        /** Open: it may be closed here. */
        CLOSE,
        /** Closed here: it may be reopened here. */
        OPEN,
        /** Closed by ops: only ops can reopen it, so nothing is offered. */
        NONE
    }

    public static StatusLine statusLine(StationState state) {
        switch (state.getStatus()) {
            case CLOSED_AT_SERVER: return StatusLine.CLOSED_BY_OPS;
            case CLOSED_AT_STATION: return StatusLine.CLOSED_HERE;
            default: return StatusLine.OPEN;
        }
    }

    public static Action action(StationState state) {
        switch (statusLine(state)) {
            case CLOSED_BY_OPS: return Action.NONE;
            case CLOSED_HERE: return Action.OPEN;
            default: return Action.CLOSE;
        }
    }

    /** Closing a station that still carries open tickets strands them: warn first. */
    public static boolean warnsAboutOpenOrders(StationState state, int openOrders) {
        return action(state) == Action.CLOSE && openOrders > 0;
    }
}
