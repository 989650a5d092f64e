package com.garbevia.bestring.kds.ui;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The health panel's rows: the service (order flow, timeliness) first, then the connection, one
 * row per link, bottom up.
 */
public final class HealthPanelPresenter {

    private HealthPanelPresenter() {
    }

    /** What a row is about. */
    public enum Area {
        ORDER_FLOW, TIMELINESS, WIFI, LOCAL_NETWORK, INTERNET, CLOUD
    }

    /** One row: its area and the level it shows. */
    public static final class Row {
        public final Area area;
        public final AndonLevel level;

        Row(Area area, AndonLevel level) {
            this.area = area;
            this.level = level;
        }
    }

    /** All six rows, service rows first, every level read at {@code nowMs}. */
    public static List<Row> rows(StripPresenter strip, IndicatorStatusTable table, long nowMs) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(Area.ORDER_FLOW, strip.flowLevel(nowMs)));
        rows.add(new Row(Area.TIMELINESS, strip.timelinessLevel(nowMs)));
        rows.add(link(Area.WIFI, IndicatorStatusTable.Indicator.WIFI, table, nowMs));
        rows.add(link(Area.LOCAL_NETWORK, IndicatorStatusTable.Indicator.LOCAL_NETWORK, table, nowMs));
        rows.add(link(Area.INTERNET, IndicatorStatusTable.Indicator.INTERNET, table, nowMs));
        rows.add(link(Area.CLOUD, IndicatorStatusTable.Indicator.CLOUD, table, nowMs));
        return rows;
    }

    /** Whether the area is about the kitchen rather than the connection. */
    public static boolean isService(Area area) {
        return area == Area.ORDER_FLOW || area == Area.TIMELINESS;
    }

    private static Row link(Area area, IndicatorStatusTable.Indicator indicator,
                            IndicatorStatusTable table, long nowMs) {
        return new Row(area, AndonLevel.of(table.getDisplayState(indicator, nowMs)));
    }
}
