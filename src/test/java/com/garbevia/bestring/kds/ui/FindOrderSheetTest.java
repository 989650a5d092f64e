/*
 * Opens the find sheet from an order's detail screen and checks its two searches against the rig's
 * orders: a four-character code typed on the sheet's keypad, and a list by name. Result rows read
 * as a code, two spaces and the customer's name, and tapping one opens another DetailActivity,
 * which StandInRig.next retrieves.
 */
package com.garbevia.bestring.kds.ui;

import static com.garbevia.bestring.kds.ui.StandInRig.tap;
import static com.garbevia.bestring.kds.ui.StandInRig.openFind;
import static com.garbevia.bestring.kds.ui.StandInRig.texts;
import static com.garbevia.bestring.kds.ui.StandInRig.type;
import static com.garbevia.bestring.kds.ui.StandInRig.until;
import static com.garbevia.bestring.kds.ui.StandInRig.withText;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.garbevia.bestring.kds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** J6: the top bar's find sheet. */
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
        // The match arrives after the fourth character without any tap, so the test polls for the
        // row.
        until("the match", () -> withText(results, "K7QX  Maya R.") != null);

        tap(results, "K7QX  Maya R.");
        DetailActivity match = StandInRig.next(screen, DetailActivity.class);
        assertEquals("Maya R.", StandInRig.texts(match.findViewById(R.id.detailName)).get(0));
    }

    @Test
    public void byNameListsTheOpenOrdersByNameThenThePreviousOnes() throws Exception {
        DetailActivity screen = rig.detail("10043");
        View sheet = openFind(screen);
        View results = sheet.findViewById(R.id.findResults);

        tap(sheet, screen.getString(R.string.kds_find_by_name));
        // The header for previous orders, formatted with a count of 1.
        String previous = screen.getString(R.string.kds_find_previous, 1);
        until("the previous orders", () -> withText(results, previous) != null);
        List<String> rows = texts(results);
        // The filter keeps only result rows, which contain two spaces, and the header; open orders
        // come sorted by name, and the header for previous orders follows every open row.
        assertEquals(Arrays.asList("R9WA  Ana G.", "H2JD  Chris K.", "B3TM  Jonah P.", "M5ZE  Lee W.",
                "K7QX  Maya R.", previous), rows.stream().filter(t -> t.contains("  ") || t.equals(previous))
                .collect(Collectors.toList()));
    }
}
