package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * What the help sheet says is wrong, and whether the request will wait on the tablet. The first
 * issue that applies wins, in the order of {@link Issue}: a link before the kitchen, since a broken
 * link explains a quiet or late kitchen.
 */
public final class HelpPresenter {

    private HelpPresenter() {
    }

    /** The issues, most fundamental first. */
    public enum Issue {
        /** A link reads red. */
        LINK_DOWN,
        /** A link has no fresh reading. */
        LINK_NOT_REPORTING,
        /** A link is slow or weak. */
        LINK_DEGRADED,
        STATION_CLOSED,
        /** Open tickets are late or overdue. */
        ORDERS_RUNNING_LONG,
        NO_NEW_ORDERS,
        NOTHING_DETECTED
    }

    /** The issue found, and the link it concerns (null unless a link issue). */
    public static final class Detected {
        public final Issue issue;
        public final IndicatorStatusTable.Indicator link;

        Detected(Issue issue, IndicatorStatusTable.Indicator link) {
            this.issue = issue;
            this.link = link;
        }
    }

    /**
     * @param noNewOrders whether the kitchen has gone quiet with tickets still open
     */
    public static Detected detect(IndicatorStatusTable table, long nowMs, boolean stationOpen,
                                  TimelinessPresenter.Level worstTimeliness, boolean noNewOrders) {
        // Each link test walks bottom up, so the lowest link in that state is named.
        IndicatorStatusTable.Indicator down = table.firstFailing(nowMs);
        if (down != null) {
            return new Detected(Issue.LINK_DOWN, down);
        }
        IndicatorStatusTable.Indicator silent = first(table, IndicatorStatusTable.State.UNKNOWN, nowMs);
        if (silent != null) {
            return new Detected(Issue.LINK_NOT_REPORTING, silent);
        }
        IndicatorStatusTable.Indicator slow = first(table, IndicatorStatusTable.State.YELLOW, nowMs);
        if (slow != null) {
            return new Detected(Issue.LINK_DEGRADED, slow);
        }
        if (!stationOpen) {
            return new Detected(Issue.STATION_CLOSED, null);
        }
        if (worstTimeliness == TimelinessPresenter.Level.LATE
                || worstTimeliness == TimelinessPresenter.Level.OVERDUE) {
            return new Detected(Issue.ORDERS_RUNNING_LONG, null);
        }
        if (noNewOrders) {
            return new Detected(Issue.NO_NEW_ORDERS, null);
        }
        return new Detected(Issue.NOTHING_DETECTED, null);
    }

    /**
     * The request travels in the event list, which only ships while the cloud answers; a red or
     * unknown cloud means it waits on the tablet until it does.
     */
    public static boolean willBeHeldLocally(IndicatorStatusTable table, long nowMs) {
        IndicatorStatusTable.State cloud = table.getDisplayState(IndicatorStatusTable.Indicator.CLOUD, nowMs);
        return cloud == IndicatorStatusTable.State.RED || cloud == IndicatorStatusTable.State.UNKNOWN;
    }

    private static IndicatorStatusTable.Indicator first(IndicatorStatusTable table,
                                                       IndicatorStatusTable.State state, long nowMs) {
        for (IndicatorStatusTable.Indicator i : IndicatorStatusTable.Indicator.values()) {
            if (table.getDisplayState(i, nowMs) == state) {
                return i;
            }
        }
        return null;
    }
}
