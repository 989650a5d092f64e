package com.garbevia.bestring.kds.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.garbevia.bestring.kds.R;

/**
 * The display mode the menu's display row cycles through: automatic (the tablet's own setting),
 * day or night. The choice is kept in shared preferences, so it survives a restart, and applied
 * through AppCompat, which redraws the open screens with the night colours or the day ones.
 */
public enum ThemeMode {

    AUTOMATIC(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.kds_display_automatic),
    DAY(AppCompatDelegate.MODE_NIGHT_NO, R.string.kds_display_day),
    NIGHT(AppCompatDelegate.MODE_NIGHT_YES, R.string.kds_display_night);

    private static final String PREFS = "kds_display";
    private static final String KEY = "mode";

    /** What AppCompat calls this mode. */
    private final int nightMode;
    /** The word the menu shows for it. */
    private final int label;

    ThemeMode(int nightMode, int label) {
        this.nightMode = nightMode;
        this.label = label;
    }

    /** The mode kept for this tablet; automatic until one is chosen. */
    public static ThemeMode get(Context context) {
        String saved = prefs(context).getString(KEY, AUTOMATIC.name());
        // A value this build does not know (an older or newer name) reads as automatic.
        for (ThemeMode mode : values()) {
            if (mode.name().equals(saved)) {
                return mode;
            }
        }
        return AUTOMATIC;
    }

    /** Keeps the mode and applies it to every open screen. */
    public static void set(Context context, ThemeMode mode) {
        prefs(context).edit().putString(KEY, mode.name()).apply();
        AppCompatDelegate.setDefaultNightMode(mode.nightMode);
    }

    /** The mode after this one: automatic, day, night, then automatic again. */
    public static ThemeMode next(ThemeMode mode) {
        return values()[(mode.ordinal() + 1) % values().length];
    }

    /** The string resource naming the mode. */
    public static int label(ThemeMode mode) {
        return mode.label;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
