package com.garbevia.bestring.kds.signin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sign-in walk: company and password, then the event, then clerk and PIN, then the
 * location, which ends in a {@link Session}. A restored (bound) station starts at the clerk
 * step with its company, event and location, and keeps that location when the clerk may work
 * there.
 *
 * <p>The two submits talk to the server and run on a worker thread; the two picks only move
 * the walk on and run on the main thread. Every outcome reaches the {@link View}.
 */
public class SignInPresenter {

    public enum Step { COMPANY, EVENT, CLERK, LOCATION }

    public interface View {
        void showStep(Step step);
        void showError(String message);
        void signedIn(Session session);
        /** Nothing answered. */
        void showUnreachable();
    }

    /** The lines the view shows for each way a step can fail. */
    public interface Copy {
        String companyRefused();
        String clerkRefused();
        String noLocationsAt(String eventName);
        String notAssignedTo(String locationName);
        String cannotVerify();
        String requestRejected();
    }

    private final SignInGateway gateway;
    private final Copy copy;

    // Written on the worker, read on the main thread.
    private volatile Step step = Step.COMPANY;
    private volatile SignInGateway.Company company;
    private volatile SignInGateway.Choice event;
    private volatile SignInGateway.Clerk clerk;
    private volatile List<SignInGateway.Choice> locations = Collections.emptyList();
    /** The bound station's location, kept from {@link #restore}; null on an unbound station. */
    private volatile SignInGateway.Choice boundLocation;

    public SignInPresenter(SignInGateway gateway, Copy copy) {
        this.gateway = gateway;
        this.copy = copy;
    }

    /** A bound station: the company, event and location are known, so the walk starts at the clerk. */
    public void restore(long companyId, String companyName, long eventId, String eventName,
                        String locationId, String locationName) {
        company = new SignInGateway.Company(companyId, companyName,
                Collections.<SignInGateway.Choice>emptyList());
        event = new SignInGateway.Choice(String.valueOf(eventId), "", eventName, "");
        boundLocation = new SignInGateway.Choice(locationId, "", locationName, "");
        step = Step.CLERK;
    }

    public Step getStep() { return step; }
    public SignInGateway.Company getCompany() { return company; }
    public SignInGateway.Choice getEvent() { return event; }
    public SignInGateway.Clerk getClerk() { return clerk; }

    /** The company's events, for the event step. */
    public List<SignInGateway.Choice> getEvents() {
        return company == null ? Collections.<SignInGateway.Choice>emptyList() : company.events;
    }

    /** The event's locations the clerk may work at, for the location step. */
    public List<SignInGateway.Choice> getLocations() { return locations; }

    /** Worker thread. On success the event step follows. */
    public void submitCompany(String name, String password, View view) {
        try {
            company = gateway.signInCompany(name, password);
        } catch (SignInGateway.Refusal r) {
            view.showError(r.reason == SignInGateway.Refusal.Reason.REFUSED
                    ? copy.companyRefused() : line(r));
            return;
        } catch (IOException e) {
            view.showUnreachable();
            return;
        }
        step = Step.EVENT;
        view.showStep(Step.EVENT);
    }

    /** Main thread. */
    public void pickEvent(SignInGateway.Choice picked, View view) {
        event = picked;
        step = Step.CLERK;
        view.showStep(Step.CLERK);
    }

    /**
     * Worker thread. A bound station signs straight in at its location, or says the clerk is
     * not assigned there; otherwise the event's locations the clerk may work at are fetched
     * for the location step.
     */
    public void submitClerk(String name, String pin, View view) {
        final long eventId = Long.parseLong(event.id);
        final SignInGateway.Clerk signedIn;
        final List<SignInGateway.Choice> allowed = new ArrayList<>();
        try {
            signedIn = gateway.signInClerk(company.id, eventId, name, pin);
            if (boundLocation == null) {
                for (SignInGateway.Choice location : gateway.locations(company.id, eventId)) {
                    if (mayWorkAt(signedIn, location.id)) allowed.add(location);
                }
            }
        } catch (SignInGateway.Refusal r) {
            view.showError(r.reason == SignInGateway.Refusal.Reason.REFUSED
                    ? copy.clerkRefused() : line(r));
            return;
        } catch (IOException e) {
            view.showUnreachable();
            return;
        }
        clerk = signedIn;

        if (boundLocation != null) {
            if (mayWorkAt(signedIn, boundLocation.id)) {
                view.signedIn(session(boundLocation));
            } else {
                view.showError(copy.notAssignedTo(boundLocation.name));
            }
            return;
        }
        if (allowed.isEmpty()) {
            view.showError(copy.noLocationsAt(event.name));
            return;
        }
        locations = allowed;
        step = Step.LOCATION;
        view.showStep(Step.LOCATION);
    }

    /** Main thread. The last step: the session is made here. */
    public void pickLocation(SignInGateway.Choice picked, View view) {
        view.signedIn(session(picked));
    }

    private static boolean mayWorkAt(SignInGateway.Clerk clerk, String locationId) {
        return clerk.locationIds.contains(locationId);
    }

    private Session session(SignInGateway.Choice location) {
        return new Session(company.id, company.displayName, Long.parseLong(event.id), event.name,
                location.id, location.name, clerk.id, clerk.name, clerk.admin);
    }

    /** The line for a request that was turned down or an answer that could not be read. */
    private String line(SignInGateway.Refusal r) {
        return r.reason == SignInGateway.Refusal.Reason.REJECTED
                ? copy.requestRejected() : copy.cannotVerify();
    }
}
