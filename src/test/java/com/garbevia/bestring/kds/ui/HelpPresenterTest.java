/*
 * Unit tests for HelpPresenter's decision functions, run on a fresh IndicatorStatusTable filled
 * through a small record helper and with no Android runtime. One test starts with every fault
 * present and fixes one link at a time, which pins the priority order detect applies. The other
 * checks when willBeHeldLocally keeps a help request on the tablet, depending on the cloud
 * indicator's state and age.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.net.IndicatorStatusTable;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;
import com.garbevia.bestring.kds.ui.HelpPresenter.Issue;

import org.junit.Test;

/** Which issue the help sheet leads with when several apply, and when a request waits on the tablet. */
public class HelpPresenterTest {

    /**
     * Each test gets its own table from its JUnit instance, so any indicator a test never sets
     * stays unreported; the first test relies on INTERNET being absent.
     */
    private final IndicatorStatusTable table = new IndicatorStatusTable();

    private void set(Indicator i, State s) {
        // Records at time 0, the same now of 0L that is passed to detect and willBeHeldLocally, so
        // readings count as fresh unless a later now is given.
        table.record(i, s, "test", 0L, false);
    }

    /**
     * Only the issue and the offending link are asserted; the open flag, timeliness level and
     * quiet flag go straight to detect.
     */
    private void expect(Issue issue, Indicator link, boolean open, TimelinessPresenter.Level t, boolean quiet) {
        HelpPresenter.Detected d = HelpPresenter.detect(table, 0L, open, t, quiet);
        assertEquals(issue, d.issue);
        assertEquals(link, d.link);
    }

    @Test
    public void issuesArePeeledOffInOrderLinksBeforeTheKitchen() {
        TimelinessPresenter.Level overdue = TimelinessPresenter.Level.OVERDUE;
        // Everything wrong at once; Internet has never reported.
        set(Indicator.WIFI, State.GREEN);
        set(Indicator.LOCAL_NETWORK, State.YELLOW);
        set(Indicator.CLOUD, State.RED);
        // A red link wins over a lower silent or slow one.
        expect(Issue.LINK_DOWN, Indicator.CLOUD, false, overdue, true);
        set(Indicator.CLOUD, State.GREEN);
        // With CLOUD green, the never-recorded INTERNET outranks the yellow LOCAL_NETWORK: a
        // silent link beats a slow one.
        expect(Issue.LINK_NOT_REPORTING, Indicator.INTERNET, false, overdue, true);
        set(Indicator.INTERNET, State.GREEN);
        expect(Issue.LINK_DEGRADED, Indicator.LOCAL_NETWORK, false, overdue, true);
        set(Indicator.LOCAL_NETWORK, State.GREEN);
        // Once all four links are green, the kitchen cases apply and carry no link; a closed
        // station outranks overdue orders.
        expect(Issue.STATION_CLOSED, null, false, overdue, true);
        expect(Issue.ORDERS_RUNNING_LONG, null, true, overdue, true);
        expect(Issue.ORDERS_RUNNING_LONG, null, true, TimelinessPresenter.Level.LATE, true);
        // ON_TIME with quiet true gives NO_NEW_ORDERS, while both LATE and OVERDUE gave
        // ORDERS_RUNNING_LONG; turning quiet off leaves nothing detected.
        expect(Issue.NO_NEW_ORDERS, null, true, TimelinessPresenter.Level.ON_TIME, true);
        expect(Issue.NOTHING_DETECTED, null, true, TimelinessPresenter.Level.ON_TIME, false);
    }

    @Test
    public void aRequestIsHeldWhileTheCloudIsRedOrUnknown() {
        // With no CLOUD reading at all the request is held, the same as for red.
        assertTrue(HelpPresenter.willBeHeldLocally(table, 0L));
        set(Indicator.CLOUD, State.YELLOW);
        assertFalse(HelpPresenter.willBeHeldLocally(table, 0L));
        set(Indicator.CLOUD, State.GREEN);
        assertFalse(HelpPresenter.willBeHeldLocally(table, 0L));
        // A green reading seen at a now just past STALE_AFTER_MS counts as unknown, so the request
        // is held again.
        assertTrue(HelpPresenter.willBeHeldLocally(table, IndicatorStatusTable.STALE_AFTER_MS + 1));
        set(Indicator.CLOUD, State.RED);
        assertTrue(HelpPresenter.willBeHeldLocally(table, 0L));
    }
}
