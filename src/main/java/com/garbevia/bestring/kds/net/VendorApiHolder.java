package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;

import java.util.UUID;

/**
 * The process's one {@link VendorApi}, on the flavour's {@code online_ordering_api_url}, with the
 * {@link CredentialStore} it authenticates from.
 */
public final class VendorApiHolder {

    private static final String DEVICE_PREFS = "kds_device";
    private static final String KEY_DEVICE_ID = "device_id";

    private static Context app;
    private static CredentialStore credentials;
    private static VendorApi api;

    private VendorApiHolder() {
    }

    public static synchronized VendorApi get(Context context) {
        bind(context);
        if (api == null) {
            api = new VendorApi(app.getString(R.string.online_ordering_api_url), credentials);
        }
        return api;
    }

    public static synchronized CredentialStore credentials(Context context) {
        bind(context);
        return credentials;
    }

    /**
     * This tablet's id, the one enrolment sends: the platform's ANDROID_ID, or, where the platform
     * has none, a random id made once and kept.
     */
    public static synchronized String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /** Builds the store (and drops the api) whenever the application itself is a new one. */
    private static void bind(Context context) {
        Context application = context.getApplicationContext();
        if (application != app) {
            app = application;
            credentials = new CredentialStore(application);
            api = null;
        }
    }
}
