package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

/**
 * The top strip's answers: what colour each of the three at-a-glance areas
 * is, and which area is worst.
 *
 * <p>Connection describes whether this screen can believe what it shows;
 * order flow and timeliness describe the kitchen, and both read UNKNOWN while
 * the connection is not usable.
 */
public class StripPresenter {

    /** Minutes without a new ticket after which an open station's flow turns amber. */
    public static final int FLOW_WARN_MINUTES = 8;

    /** The oldest open ticket's age at which the timeliness area turns red. */
    public static final int OLDEST_STOP_MINUTES = 15;

    /** …and at which it turns amber. */
    public static final int OLDEST_WARN_MINUTES = 8;

    /** Which of the three questions an area answers. */
    public enum AreaName {
        /** Can this screen still see? */
        CONNECTION,
        /** Is the kitchen being supplied right now? */
        ORDER_FLOW,
        /** Is the open work late? */
        TIMELINESS
    }

    /** An area and its level, so the strip can say whose colour it is. */
    public static final class Area {
        public final AreaName name;
        public final AndonLevel level;

        Area(AreaName name, AndonLevel level) {
            this.name = name;
            this.level = level;
        }
    }

    /** Everything the areas need and nothing of the screen that holds them. */
    public interface Facts {
        boolean isStationOpen();

        /** Minutes since the last ticket arrived, or negative if none has. */
        int minutesSinceLastArrival();

        /** Open tickets right now. */
        int openOrderCount();

        /** The least-forgiving timeliness of anything open. */
        TimelinessPresenter.Level worstTimeliness();

        /** The age of the oldest open ticket in ms. */
        long oldestOpenMs();
    }

    private final IndicatorStatusTable table;
    private final Facts facts;

    public StripPresenter(IndicatorStatusTable table, Facts facts) {
        this.table = table;
        this.facts = facts;
    }

    /**
     * Order flow. A closed station is OFF, unless it still carries open
     * tickets, in which case it is STOP.
     */
    public AndonLevel flowLevel(long nowMs) {
        // Checked before the connection, so a closed station shows OFF or STOP even while the
        // connection is down.
        if (!facts.isStationOpen()) {
            // A closed station still carrying tickets is in trouble, not at rest.
            return facts.openOrderCount() > 0 ? AndonLevel.STOP : AndonLevel.OFF;
        }
        // The gap is measured on data that may be stale while the connection
        // is not usable, so it is not judged then.
        if (!connectionUsable(nowMs)) {
            return AndonLevel.UNKNOWN;
        }
        int minutes = facts.minutesSinceLastArrival();
        // A negative value means no ticket has arrived yet.
        if (minutes < 0) {
            return AndonLevel.UNKNOWN;
        }
        // At exactly 8 minutes the flow is WARN; at 7 it is OK.
        return minutes >= FLOW_WARN_MINUTES ? AndonLevel.WARN : AndonLevel.OK;
    }

    /**
     * Timeliness: the worst timeliness of the open tickets, or UNKNOWN while
     * the connection is not usable.
     */
    public AndonLevel timelinessLevel(long nowMs) {
        if (!connectionUsable(nowMs)) {
            return AndonLevel.UNKNOWN;
        }
        // With nothing open, worstTimeliness is not consulted at all.
        if (facts.openOrderCount() == 0) {
            return AndonLevel.OK;
        }
        switch (facts.worstTimeliness()) {
            case OVERDUE: return AndonLevel.STOP;
            case LATE:    return AndonLevel.WARN;
            // Every other level reads as OK.
            default:      return AndonLevel.OK;
        }
    }

    /** The connection area is the status table's worst, worn not recomputed. */
    public AndonLevel connectionLevel(long nowMs) {
        // This area is judged even before monitoring starts.
        return AndonLevel.of(table.worst(nowMs));
    }

    /**
     * The area that is worst.
     *
     * <p>Ties go to connection: it is taken first and compared with
     * {@code worseThan}, which is strict, so another area must be strictly
     * worse to displace it.
     *
     * <p>Before monitoring starts, only the connection area counts.
     */
    public Area worstArea(long nowMs) {
        Area worst = new Area(AreaName.CONNECTION, connectionLevel(nowMs));
        if (!isMonitoring()) {
            return worst;
        }
        Area flow = new Area(AreaName.ORDER_FLOW, flowLevel(nowMs));
        Area timeliness = new Area(AreaName.TIMELINESS, timelinessLevel(nowMs));
        // Flow is compared before timeliness, so when the two are equal and both worse than the
        // connection, flow wins.
        if (flow.level.worseThan(worst.level)) {
            worst = flow;
        }
        if (timeliness.level.worseThan(worst.level)) {
            worst = timeliness;
        }
        return worst;
    }

    /** A station is monitored once a first ticket has arrived. */
    public boolean isMonitoring() {
        // The same sign rule as in flowLevel: monitoring begins with the first arrival.
        return facts.minutesSinceLastArrival() >= 0;
    }

    /** Whether the connection is neither red nor unknown. */
    private boolean connectionUsable(long nowMs) {
        IndicatorStatusTable.State worst = table.worst(nowMs);
        return worst != IndicatorStatusTable.State.RED
                && worst != IndicatorStatusTable.State.UNKNOWN;
    }
}
