package com.garbevia.bestring.kds.signin;

/**
 * Who is signed in at this station, and where: the company, the event, the location the
 * station serves, and the clerk. Ids are as the server gives them; the names are for showing.
 */
public final class Session {

    private final long companyId;
    private final String companyName;
    private final long eventId;
    private final String eventName;
    private final String locationId;
    private final String locationName;
    private final String clerkId;
    private final String clerkName;
    private final boolean admin;

    public Session(long companyId, String companyName, long eventId, String eventName,
                   String locationId, String locationName,
                   String clerkId, String clerkName, boolean admin) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.eventId = eventId;
        this.eventName = eventName;
        this.locationId = locationId;
        this.locationName = locationName;
        this.clerkId = clerkId;
        this.clerkName = clerkName;
        this.admin = admin;
    }

    public long getCompanyId() { return companyId; }
    public String getCompanyName() { return companyName; }
    public long getEventId() { return eventId; }
    public String getEventName() { return eventName; }
    public String getLocationId() { return locationId; }
    public String getLocationName() { return locationName; }
    public String getClerkId() { return clerkId; }
    public String getClerkName() { return clerkName; }

    /** An admin clerk gets the badge in the top bar and is named as such on the station sheet. */
    public boolean isAdmin() { return admin; }
}
