package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.ui.StandInRig.tap;
import static com.garbevia.bestring.kds.ui.StandInRig.texts;
import static com.garbevia.bestring.kds.ui.StandInRig.until;
import static com.garbevia.bestring.kds.ui.StandInRig.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.garbevia.bestring.kds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J6: the top bar's find sheet, and J4's closed order opened from it. */
@RunWith(RobolectricTestRunner.class)
public class FindOrderSheetTest {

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
    public void aCodeOnThePadListsTheOpenMatchWhichOpensItsDetail() throws Exception {
        DetailActivity screen = rig.detail("10043");
        View sheet = openFind(screen);
        View results = sheet.findViewById(R.id.findResults);

        // The pad has no O, and a code searches once its fourth character is in.
        assertEquals(null, withText(sheet.findViewById(R.id.findKeypad), "O"));
        type(sheet, "K7QX");
        until("the match", () -> withText(results, "K7QX  Maya R.") != null);

        tap(results, "K7QX  Maya R.");
        DetailActivity match = StandInRig.next(screen, DetailActivity.class);
        assertEquals("Maya R.", StandInRig.texts(match.findViewById(R.id.detailName)).get(0));
    }

    @Test
    public void aPickedUpOrderFoundByCodeOpensWithItsHandoverDetail() throws Exception {
        DetailActivity screen = rig.detail("10043");
        View sheet = openFind(screen);
        View results = sheet.findViewById(R.id.findResults);

        type(sheet, "P4KN");
        String none = screen.getString(R.string.kds_find_no_match);
        until("no open match", () -> withText(results, none) != null);
        tap(results, screen.getString(R.string.kds_find_previous, 1));
        tap(results, "P4KN  Rosa M.");

        DetailActivity closed = StandInRig.next(screen, DetailActivity.class);
        until("the handover detail",
                () -> rig.server.requests().contains("GET /v1/vendor/orders/10039/handover 200"));
        List<String> facts = texts(closed.findViewById(R.id.detailHandover));
        // Handed over by Sam Lee at the Grill Tent; a closed order offers nothing to do.
        assertEquals("Handed over", facts.get(0));
        assertEquals("Sam Lee", facts.get(facts.indexOf("Clerk") + 1));
        assertTrue(facts.get(facts.indexOf("Station") + 1).contains("Grill Tent"));
        assertEquals(View.GONE, closed.findViewById(R.id.detailPrimary).getVisibility());
        assertFalse(closed.findViewById(R.id.detailVoid).isEnabled());
    }

    private static View openFind(DetailActivity screen) {
        screen.findViewById(R.id.findOrder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.findKeypad).getRootView();
    }

    private static void type(View sheet, String code) {
        for (char ch : code.toCharArray()) tap(sheet.findViewById(R.id.findKeypad), String.valueOf(ch));
    }
}
