/*
 * Robolectric journey test of handing an order over without its pickup code, run on a StandInRig
 * that starts the server, enrols the tablet, signs in an admin clerk and loads the first poll into
 * the board's store. It opens an order's detail, follows the hand-over button into PickupActivity,
 * switches to the no-code path and confirms. It then waits for the fulfilment POST and checks that
 * the order has left both the local board and the server's open queue. Finally it finds the closed
 * order through another detail's find sheet and reads the handover facts from the detail that
 * opens.
 */
package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.ui.StandInRig.texts;
import static com.garbevia.bestring.kds.ui.StandInRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * J5: the handover, from the detail's hand-over button to stage 3 on the server; then J4's detail of
 * the closed order, loaded from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupActivityTest {

    /**
     * A fresh rig for each test; its stop returns early on a second call, so teardown can always
     * call it.
     */
    private StandInRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StandInRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void aHandoverWithoutTheCodeIsConfirmedAndLeavesTheBoard() throws Exception {
        // H2JD, Chris K.: ready at the counter.
        DetailActivity detail = rig.detail("10044");
        TextView handOver = detail.findViewById(R.id.detailPrimary);
        assertEquals("Hand it over", handOver.getText().toString());
        handOver.performClick();
        // next fails unless the click started a PickupActivity, and otherwise opens that activity
        // from the same intent.
        PickupActivity pickup = StandInRig.next(detail, PickupActivity.class);

        assertEquals("H2JD", text(pickup, R.id.pickupCode));
        assertEquals("Ask for the code", text(pickup, R.id.pickupAsk));
        assertEquals("Hand it over", text(pickup, R.id.pickupConfirm));

        // The guest has no code: the code gives way to a warning under the clerk's name.
        pickup.findViewById(R.id.pickupNoCode).performClick();
        assertEquals(View.GONE, pickup.findViewById(R.id.pickupCode).getVisibility());
        // The warning names the clerk signed in by the rig's session.
        assertTrue(text(pickup, R.id.pickupWarning).contains("Dana Ortiz"));
        assertEquals("Hand over without a code", text(pickup, R.id.pickupConfirm));

        pickup.findViewById(R.id.pickupConfirm).performClick();
        // Confirming finishes the screen at once, but the server write comes later, so until pumps
        // the main looper for up to 10 seconds.
        assertTrue(pickup.isFinishing());
        until("the handover reaches the server",
                () -> rig.server.requests().contains("POST /v1/vendor/orders/10044/fulfillment 200"));
        // onBoard reads the local store and openOnServer fetches the queue from the server again,
        // so both sides are checked.
        assertFalse(rig.onBoard("10044"));
        assertFalse(rig.openOnServer().contains("H2JD"));

        // Found again, it is a previous order, and its detail says who handed it over.
        DetailActivity screen = rig.detail("10043");
        View sheet = StandInRig.openFind(screen);
        StandInRig.tap(sheet, screen.getString(R.string.kds_find_by_name));
        // The label is formatted with 2, the count the find sheet must show for previous matches.
        String previous = screen.getString(R.string.kds_find_previous, 2);
        until("the previous match", () -> StandInRig.withText(sheet, previous) != null);
        StandInRig.tap(sheet, previous);
        // The row text is the code and the name separated by two spaces; tap climbs to the nearest
        // clickable parent of that text.
        StandInRig.tap(sheet, "H2JD  Chris K.");
        DetailActivity closed = StandInRig.next(screen, DetailActivity.class);
        until("the handover detail", () -> texts(closed.findViewById(R.id.detailHandover)).contains("Dana Ortiz"));
        List<String> facts = texts(closed.findViewById(R.id.detailHandover));
        assertEquals("Handed over", facts.get(0));
        // texts lists visible texts in layout order, so the clerk's name is the entry right after
        // the Clerk label.
        assertEquals("Dana Ortiz", facts.get(facts.indexOf("Clerk") + 1));
        // A closed order offers no primary action.
        assertEquals(View.GONE, closed.findViewById(R.id.detailPrimary).getVisibility());
    }

    private static String text(PickupActivity pickup, int id) {
        return ((TextView) pickup.findViewById(id)).getText().toString();
    }
}
