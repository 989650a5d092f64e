/*
 * Opens DetailActivity for single orders through a StandInRig, which supplies the local server,
 * the order store and the API, and checks the fields shown, whether void is allowed under a forced
 * cloud indicator, and the move-back button. A move back changes the tablet's store and screen at
 * once, then posts to the order's fulfillment endpoint; the second test stops the server first, so
 * the post fails and a toast reports it. A new rig is built before each test and stopped after it.
 */
package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.ui.StandInRig.texts;
import static com.garbevia.bestring.kds.ui.StandInRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J4: one order's detail, and J3's moves back, which it sends straight to the server. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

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
    public void showsTheFactsAndActionsAndSendsAMoveBackStraight() throws Exception {
        // Cloud GREEN leaves void enabled; the second test sets RED to block it.
        StandInRig.cloud(IndicatorStatusTable.State.GREEN);
        // R9WA, Ana G.: cooking, one veggie burger, second in line.
        DetailActivity detail = rig.detail("10043");

        assertEquals("R9WA", text(detail, R.id.detailCode));
        assertEquals("Ana G.", text(detail, R.id.detailName));
        assertEquals("1 item", text(detail, R.id.detailItemCount));
        List<String> items = texts(detail.findViewById(R.id.detailItems));
        assertTrue(items.toString(), items.contains("Veggie Burger") && items.contains("gluten-free bun"));
        List<String> facts = texts(detail.findViewById(R.id.detailHandover));
        assertEquals("Cooking", facts.get(0));
        // The count follows the "In line" label in the handover list, so it is read from the next
        // index rather than a fixed one.
        assertEquals("2", facts.get(facts.indexOf("In line") + 1));
        assertEquals("Mark ready", text(detail, R.id.detailPrimary));
        assertTrue(detail.findViewById(R.id.detailVoid).isEnabled());

        Button back = detail.findViewById(R.id.detailSecondary);
        assertEquals("Back to new", back.getText().toString());
        back.performClick();

        // On the tablet at once, then on the server without going through the outbox.
        assertEquals(0, rig.store.find("10043").getFulfillmentStatus());
        assertEquals("New", texts(detail.findViewById(R.id.detailHandover)).get(0));
        // Polls the server log, whose lines hold method, path and status, until the fulfillment
        // post appears with 200.
        until("the move back reaches the server",
                () -> rig.server.requests().contains("POST /v1/vendor/orders/10043/fulfillment 200"));
        // Reads the queue back from the server to confirm it stored status 0 too.
        assertEquals(0, rig.api.fetchQueue().stream()
                .filter(o -> o.getOrderId().equals("10043")).findFirst().get().getFulfillmentStatus());
    }

    @Test
    public void aMoveBackTheServerNeverGetsSaysSo() throws Exception {
        // H2JD is ready; without a reachable server the void is blocked and says why.
        StandInRig.cloud(IndicatorStatusTable.State.RED);
        DetailActivity detail = rig.detail("10044");
        assertFalse(detail.findViewById(R.id.detailVoid).isEnabled());
        assertEquals(detail.getString(R.string.kds_void_blocked_cloud), text(detail, R.id.detailVoidBlocked));

        // Stops the server before the click so the move-back post cannot be delivered.
        rig.stop();
        detail.findViewById(R.id.detailSecondary).performClick();

        String refused = detail.getString(R.string.kds_detail_move_back_refused);
        until("the refusal toast", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
