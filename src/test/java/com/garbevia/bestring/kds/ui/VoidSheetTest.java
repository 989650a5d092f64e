/*
 * Voids an order from its detail screen through each step of the void sheet, using a StandInRig
 * that setUp builds and tearDown stops. setUp opens the detail for order 10041, taps void, picks
 * the "made in error" reason, continues past the confirm step that repeats the reason, and leaves
 * the sheet at the manager-code entry. With the right code, each test checks that the result step
 * shows the requested outcome, and that after closing, the ticket is gone from the board, from the
 * detail and from the server's open orders. With a wrong code, it checks that the refusal shows
 * and the ticket stays everywhere.
 */
package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.ui.StandInRig.tap;
import static com.garbevia.bestring.kds.ui.StandInRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.net.IndicatorStatusTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J7: voiding from the detail's void button, through reason, confirm and the manager code. */
@RunWith(RobolectricTestRunner.class)
public class VoidSheetTest {

    private StandInRig rig;
    private DetailActivity detail;
    /**
     * The one void sheet, shared by setUp, the tests and the helpers.
     */
    private Dialog sheet;

    @Before
    public void setUp() throws Exception {
        rig = new StandInRig();
        StandInRig.cloud(IndicatorStatusTable.State.GREEN);
        // K7QX, Maya R.: new, two burgers and fries.
        detail = rig.detail("10041");
        detail.findViewById(R.id.detailVoid).performClick();
        sheet = ShadowDialog.getLatestDialog();

        // Nothing goes on without a reason.
        assertFalse(sheet.findViewById(R.id.voidContinue).isEnabled());
        // Picks the reason row by its shown label.
        tap(sheet.findViewById(R.id.voidReasons), detail.getString(R.string.kds_reason_made_in_error));
        sheet.findViewById(R.id.voidContinue).performClick();
        // The confirm step must repeat the chosen reason.
        assertTrue(text(R.id.confirmRecorded).contains("Made in error"));
        sheet.findViewById(R.id.confirmDo).performClick();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void theManagerCodeVoidsTheOrderAndTheTicketLeaves() throws Exception {
        approveWith("2468");
        // The result views exist only once the answer is handled, so findViewById gives null until
        // then.
        until("the outcome", () -> sheet.findViewById(R.id.resultTitle) != null);
        assertEquals(detail.getString(R.string.kds_void_requested), text(R.id.resultMessage));

        sheet.findViewById(R.id.resultClose).performClick();
        assertFalse(sheet.isShowing());
        // The voided ticket must leave the board, the detail must finish, and the server must no
        // longer list the order's code as open.
        assertFalse(rig.onBoard("10041"));
        assertTrue(detail.isFinishing());
        assertFalse(rig.openOnServer().contains("K7QX"));
    }

    @Test
    public void aWrongCodeSaysSoAndTheTicketStays() throws Exception {
        approveWith("1111");
        String refused = detail.getString(R.string.kds_void_refused);
        until("the refusal", () -> refused.equals(text(R.id.approveMessage)));
        // The manager can try again.
        assertTrue(sheet.findViewById(R.id.approveGo).isEnabled());
        // A refused code changes nothing, neither on the board nor on the server.
        assertTrue(rig.onBoard("10041"));
        assertTrue(rig.openOnServer().contains("K7QX"));
    }

    private void approveWith(String code) {
        ((EditText) sheet.findViewById(R.id.approveCode)).setText(code);
        sheet.findViewById(R.id.approveGo).performClick();
    }

    private String text(int id) {
        // Assumes the view with this id is a TextView; any other view type makes the cast fail.
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }
}
