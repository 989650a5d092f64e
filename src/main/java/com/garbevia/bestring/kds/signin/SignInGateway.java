package com.garbevia.bestring.kds.signin;

import java.io.IOException;
import java.util.List;

/**
 * The server side of sign-in: checks a company's password and a clerk's PIN, and lists the
 * company's events and the event's locations. Every call blocks, so callers run it off the
 * main thread. An IOException means nothing answered.
 */
public interface SignInGateway {

    /** Checks the company's name and password; the answer carries the company's events. */
    Company signInCompany(String company, String password) throws Refusal, IOException;

    /** Every location of the company at the event; empty when it has none. */
    List<Choice> locations(long companyId, long eventId) throws Refusal, IOException;

    /** Checks the clerk's name and PIN for the company's event. */
    Clerk signInClerk(long companyId, long eventId, String clerk, String pin)
            throws Refusal, IOException;

    /** A row on a picker step (an event or a location): a small line above the name, and one under it. */
    final class Choice {
        public final String id;
        public final String eyebrow;
        public final String name;
        public final String sub;

        public Choice(String id, String eyebrow, String name, String sub) {
            this.id = id;
            this.eyebrow = eyebrow;
            this.name = name;
            this.sub = sub;
        }
    }

    /** A company whose password was accepted, with the events it may pick from. */
    final class Company {
        public final long id;
        public final String displayName;
        public final List<Choice> events;

        public Company(long id, String displayName, List<Choice> events) {
            this.id = id;
            this.displayName = displayName;
            this.events = events;
        }
    }

    /** A clerk whose PIN was accepted, with the locations the clerk may work at. */
    final class Clerk {
        public final String id;
        public final String name;
        public final boolean admin;
        public final List<String> locationIds;

        public Clerk(String id, String name, boolean admin, List<String> locationIds) {
            this.id = id;
            this.name = name;
            this.admin = admin;
            this.locationIds = locationIds;
        }
    }

    /** The server answered, but not with what was asked for. */
    final class Refusal extends Exception {
        public enum Reason {
            /** Wrong name, password or PIN. */
            REFUSED,
            /** The server turned the request itself down (a bad key or a malformed request). */
            REJECTED,
            /** An answer that does not read as one, or lacks what it should hold. */
            UNVERIFIABLE
        }

        public final Reason reason;

        public Refusal(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
