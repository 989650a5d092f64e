package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * The connection tile's reading: the table's worst verdict, and a short phrase naming the link to
 * blame for it.
 */
public class ConnectionPresenter {

    private final IndicatorStatusTable table;

    public ConnectionPresenter(IndicatorStatusTable table) {
        this.table = table;
    }

    /** The worst verdict over every link. */
    public IndicatorStatusTable.State level(long nowMs) {
        return table.worst(nowMs);
    }

    /** E.g. "All links up", "Wi-Fi down", "Internet slow", "Not known". */
    public String word(long nowMs) {
        IndicatorStatusTable.State worst = table.worst(nowMs);
        switch (worst) {
            case GREEN:
                return "All links up";
            case RED:
                return name(table.firstFailing(nowMs)) + " down";
            case YELLOW:
                // The lowest slow link is the one the others wait on.
                for (IndicatorStatusTable.Indicator i : IndicatorStatusTable.Indicator.values()) {
                    if (table.getDisplayState(i, nowMs) == IndicatorStatusTable.State.YELLOW) {
                        return name(i) + (i == IndicatorStatusTable.Indicator.WIFI ? " weak" : " slow");
                    }
                }
                return "Slow";
            default:
                return "Not known";
        }
    }

    private static String name(IndicatorStatusTable.Indicator indicator) {
        switch (indicator) {
            case WIFI: return "Wi-Fi";
            case LOCAL_NETWORK: return "Local network";
            case INTERNET: return "Internet";
            default: return "Cloud";
        }
    }
}
