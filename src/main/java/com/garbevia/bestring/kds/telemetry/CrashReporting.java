/*
 * Attaches identifying custom keys to Firebase Crashlytics crash reports. applyIdentity tags the
 * device's Android ID, the build flavor and the version code, and the four setters record asset,
 * company, location and clerk identifiers as they become known. Each setter goes through setKey,
 * which writes "none" in place of null, so clearing a value overwrites the earlier key rather than
 * leaving it behind.
 */
package com.garbevia.bestring.kds.telemetry;

import android.content.Context;
import android.provider.Settings;

import com.garbevia.bestring.kds.BuildConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashReporting {

    public static final String KEY_CLERK_ID = "clerk_id";
    public static final String KEY_COMPANY_ID = "company_id";
    public static final String KEY_LOCATION_ID = "location_id";
    public static final String KEY_ASSET_ID = "asset_id";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_ENV = "env";
    public static final String KEY_BUILD = "build";

    private CrashReporting() {
    }

    /**
     * Reads ANDROID_ID through the application context's content resolver. If it comes back null,
     * neither the user id nor device_id is touched, but env and build are still set.
     */
    public static void applyIdentity(Context context) {
        Context app = context.getApplicationContext();
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (deviceId != null) {
            crashlytics.setUserId(deviceId);
            crashlytics.setCustomKey(KEY_DEVICE_ID, deviceId);
        }
        crashlytics.setCustomKey(KEY_ENV, BuildConfig.FLAVOR);
        // VERSION_CODE is an int, so this uses the numeric setCustomKey overload, not the String
        // path that setKey uses.
        crashlytics.setCustomKey(KEY_BUILD, BuildConfig.VERSION_CODE);
    }

    public static void setAssetId(String assetId) {
        setKey(KEY_ASSET_ID, assetId);
    }

    public static void setCompanyId(Long companyId) {
        // A null id passes null on, which setKey records as "none"; otherwise the id is stored as
        // text, e.g. 42L becomes "42".
        setKey(KEY_COMPANY_ID, companyId == null ? null : String.valueOf(companyId));
    }

    public static void setLocationId(Long locationId) {
        setKey(KEY_LOCATION_ID, locationId == null ? null : String.valueOf(locationId));
    }

    public static void setClerkId(String clerkId) {
        setKey(KEY_CLERK_ID, clerkId);
    }

    /**
     * Fetches the Crashlytics instance on each call instead of holding one.
     */
    private static void setKey(String key, String value) {
        // Unset values are recorded as "none".
        FirebaseCrashlytics.getInstance().setCustomKey(key, value == null ? "none" : value);
    }
}
