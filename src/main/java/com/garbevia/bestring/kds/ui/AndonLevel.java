package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * The andon colours an area can show. From least to most urgent: OFF (nothing expected, e.g. a
 * closed station), OK, WARN, UNKNOWN (the screen cannot vouch for what it shows), STOP.
 */
public enum AndonLevel {
    OK(1), WARN(2), STOP(4), UNKNOWN(3), OFF(0);

    private final int urgency;

    AndonLevel(int urgency) {
        this.urgency = urgency;
    }

    /** A network verdict as a level: green OK, yellow WARN, red STOP, unknown UNKNOWN. */
    public static AndonLevel of(IndicatorStatusTable.State state) {
        switch (state) {
            case GREEN: return OK;
            case YELLOW: return WARN;
            case RED: return STOP;
            default: return UNKNOWN;
        }
    }

    /** Strictly more urgent than {@code other}; a level is never worse than itself. */
    public boolean worseThan(AndonLevel other) {
        return urgency > other.urgency;
    }
}
