/*
 * Checks PickupCode's two static rules: which single characters accepts allows, and that
 * isComplete wants exactly four accepted characters and rejects null.
 */
package com.garbevia.bestring.kds.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The find pad's code rules: four characters, none of 0, 1, I, L or O. */
public class PickupCodeTest {

    @Test
    public void theLookAlikesAreNeverPartOfACode() {
        // Lower-case look-alikes, space and hyphen are rejected too, while lower-case k is
        // accepted.
        for (char ch : "01ILOilo -".toCharArray()) assertFalse(String.valueOf(ch), PickupCode.accepts(ch));
        for (char ch : "29AHKNZk".toCharArray()) assertTrue(String.valueOf(ch), PickupCode.accepts(ch));
    }

    @Test
    public void onlyFourAcceptedCharactersMakeACode() {
        assertTrue(PickupCode.isComplete("K7QX"));
        assertFalse(PickupCode.isComplete("K7Q"));
        assertFalse(PickupCode.isComplete("K7QXA"));
        assertFalse(PickupCode.isComplete("K0QX"));
        assertFalse(PickupCode.isComplete(null));
    }
}
