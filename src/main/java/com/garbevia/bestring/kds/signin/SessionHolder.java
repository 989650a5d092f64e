package com.garbevia.bestring.kds.signin;

import com.garbevia.bestring.kds.telemetry.CrashReporting;

/**
 * The process's one signed-in session. Set by the sign-in screen, cleared by sign-out; crash
 * reports carry the company, location and clerk of whatever session is current.
 */
public final class SessionHolder {

    private static volatile Session current;

    private SessionHolder() {
    }

    /** The signed-in session, or null when nobody is signed in. */
    public static Session get() {
        return current;
    }

    public static void set(Session session) {
        current = session;
        CrashReporting.setCompanyId(session.getCompanyId());
        CrashReporting.setLocationId(Long.valueOf(session.getLocationId()));
        CrashReporting.setClerkId(session.getClerkId());
    }

    /** Signs the clerk out; the crash keys go back to "none", the asset with them. */
    public static void clear() {
        current = null;
        CrashReporting.setCompanyId(null);
        CrashReporting.setLocationId(null);
        CrashReporting.setClerkId(null);
        CrashReporting.setAssetId(null);
    }

    public static boolean isSignedIn() {
        return current != null;
    }
}
