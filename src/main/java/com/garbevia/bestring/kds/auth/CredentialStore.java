package com.garbevia.bestring.kds.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This tablet's enrolment and station binding, kept in private preferences so both survive a
 * restart.
 *
 * <p>The enrolment is what the server gave the device: its credential, the device id it was
 * enrolled under, and the company and location it was claimed for. The station binding is what the
 * sign-in screen restores on the next start: company, event and location, each with its name. The
 * access token minted from the credential is kept here too, so a restart does not mint a new one.
 */
public class CredentialStore {

    private static final String PREFS = "kds_credentials";

    private static final String KEY_CREDENTIAL = "device_credential";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_ENROLLED_COMPANY = "enrolled_company_id";
    private static final String KEY_ENROLLED_LOCATION = "enrolled_location_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static final String KEY_BOUND = "bound";
    private static final String KEY_COMPANY_ID = "bound_company_id";
    private static final String KEY_COMPANY_NAME = "bound_company_name";
    private static final String KEY_EVENT_ID = "bound_event_id";
    private static final String KEY_EVENT_NAME = "bound_event_name";
    private static final String KEY_LOCATION_ID = "bound_location_id";
    private static final String KEY_LOCATION_NAME = "bound_location_name";

    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- enrolment ------------------------------------------------------

    /** Whether the server has given this tablet a device credential. */
    public boolean isEnrolled() {
        return getDeviceCredential() != null;
    }

    /**
     * Keeps the credential the server issued. Any token minted from an earlier credential is
     * dropped, so the next call mints one from this credential.
     */
    public void saveEnrolment(String credential, String deviceId, long companyId, long locationId) {
        prefs.edit()
                .putString(KEY_CREDENTIAL, credential)
                .putString(KEY_DEVICE_ID, deviceId)
                .putLong(KEY_ENROLLED_COMPANY, companyId)
                .putLong(KEY_ENROLLED_LOCATION, locationId)
                .remove(KEY_ACCESS_TOKEN)
                .commit();
    }

    /** The device credential, or null before enrolment. */
    public String getDeviceCredential() {
        return prefs.getString(KEY_CREDENTIAL, null);
    }

    /** The device id the tablet enrolled under, or null before enrolment. */
    public String getDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    /** The last access token minted, or null when there is none. */
    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    /** Keeps {@code token}; null forgets the current one. */
    public void saveAccessToken(String token) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, token).commit();
    }

    // --- station binding ------------------------------------------------

    /** Whether a company, event and location are remembered for this tablet. */
    public boolean isBound() {
        return prefs.getBoolean(KEY_BOUND, false);
    }

    public void saveStationBinding(long companyId, String companyName, long eventId, String eventName,
                                   String locationId, String locationName) {
        prefs.edit()
                .putBoolean(KEY_BOUND, true)
                .putLong(KEY_COMPANY_ID, companyId)
                .putString(KEY_COMPANY_NAME, companyName)
                .putLong(KEY_EVENT_ID, eventId)
                .putString(KEY_EVENT_NAME, eventName)
                .putString(KEY_LOCATION_ID, locationId)
                .putString(KEY_LOCATION_NAME, locationName)
                .commit();
    }

    /** Forgets the binding; the enrolment stays, so queued writes can still drain. */
    public void clearStationBinding() {
        prefs.edit()
                .remove(KEY_BOUND)
                .remove(KEY_COMPANY_ID)
                .remove(KEY_COMPANY_NAME)
                .remove(KEY_EVENT_ID)
                .remove(KEY_EVENT_NAME)
                .remove(KEY_LOCATION_ID)
                .remove(KEY_LOCATION_NAME)
                .commit();
    }

    public long getBoundCompanyId() { return prefs.getLong(KEY_COMPANY_ID, 0L); }

    public String getBoundCompanyName() { return prefs.getString(KEY_COMPANY_NAME, null); }

    public long getBoundEventId() { return prefs.getLong(KEY_EVENT_ID, 0L); }

    public String getBoundEventName() { return prefs.getString(KEY_EVENT_NAME, null); }

    public String getBoundLocationId() { return prefs.getString(KEY_LOCATION_ID, null); }

    public String getBoundLocationName() { return prefs.getString(KEY_LOCATION_NAME, null); }
}
