package com.garbevia.bestring.kds.queue;

import static org.junit.Assert.assertEquals;

import com.garbevia.bestring.kds.ui.TimelinessPresenter;
import com.garbevia.bestring.kds.ui.TimelinessPresenter.Level;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The ticket clocks, the strip and help judge each order by its stage's limit and time in stage. */
public class TimelinessTest {

    /** Limits: 60 s to start, 120 s to cook, 30 s to collect. */
    private static QueueOrder order(int status, long stateSinceMs) {
        return new QueueOrder("o" + status, "C", "G", status, 1_000L)
                .withTimings(stateSinceMs, new OrderTimings(60, 0, 120, 30));
    }

    @Test
    public void eachStageRunsAgainstItsOwnLimitFromWhenItEnteredTheStage() {
        QueueOrder cooking = order(QueueOrder.PREPARING, 100_000L);
        assertEquals(Level.ON_TIME, TimelinessPresenter.level(cooking, 100_000L + 120_000L));
        assertEquals(Level.LATE, TimelinessPresenter.level(cooking, 100_000L + 120_001L));
        assertEquals(Level.LATE, TimelinessPresenter.level(cooking, 100_000L + 240_000L));
        assertEquals(Level.OVERDUE, TimelinessPresenter.level(cooking, 100_000L + 240_001L));

        // The same 90 s in stage is on time while cooking, late while new, overdue while ready.
        assertEquals(Level.ON_TIME, TimelinessPresenter.level(cooking, 190_000L));
        assertEquals(Level.LATE, TimelinessPresenter.level(order(QueueOrder.PLACED, 100_000L), 190_000L));
        assertEquals(Level.OVERDUE, TimelinessPresenter.level(order(QueueOrder.READY_FOR_PICKUP, 100_000L), 190_000L));
        assertEquals(Level.ON_TIME, TimelinessPresenter.level(order(QueueOrder.PICKED_UP, 100_000L), 900_000L));

        assertEquals(Level.LATE, TimelinessPresenter.worst(Arrays.asList(cooking,
                order(QueueOrder.PLACED, 100_000L)), 190_000L));
        assertEquals(Level.ON_TIME, TimelinessPresenter.worst(Collections.<QueueOrder>emptyList(), 190_000L));
    }
}
