package com.garbevia.bestring.kds.ui;

/**
 * The rules of a pickup code as the find sheet's pad types it: four characters from an alphabet
 * that leaves out 0, 1, I, L and O, so no two keys are mistaken for each other across a counter.
 */
public final class PickupCode {

    /** The characters a code may hold; the pad has one key for each. */
    static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    /** How many characters make a whole code. */
    static final int LENGTH = 4;

    private PickupCode() {
    }

    /** Whether {@code ch} may be typed into a code; letters in either case. */
    public static boolean accepts(char ch) {
        return ALPHABET.indexOf(Character.toUpperCase(ch)) >= 0;
    }

    /** Whether {@code code} is a whole code: exactly four accepted characters. */
    public static boolean isComplete(String code) {
        if (code == null || code.length() != LENGTH) return false;
        for (int i = 0; i < code.length(); i++) {
            if (!accepts(code.charAt(i))) return false;
        }
        return true;
    }
}
