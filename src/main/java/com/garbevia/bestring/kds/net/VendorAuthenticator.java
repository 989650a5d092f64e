package com.garbevia.bestring.kds.net;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Puts the access token on every authenticated call and replaces it when the server refuses it.
 *
 * <p>As the interceptor it sends the stored token, minting one through {@link TokenMinter} when
 * there is none. As the authenticator, consulted by OkHttp on a 401, it mints a fresh token once
 * and retries; a second 401 for the same call is handed back to the caller. A null token from the
 * minter means the server refused the device credential itself: that credential is not offered
 * again until a new enrolment replaces it, so a revoked tablet stops asking.
 */
public class VendorAuthenticator implements Interceptor, Authenticator {

    private static final String WHERE = "auth";
    private static final String HEADER = "Authorization";

    /** Exchanges the device credential for an access token; null when the credential is refused. */
    public interface TokenMinter {
        String mintToken(String deviceId, String deviceCredential) throws IOException;
    }

    private final CredentialStore credentials;
    private final TokenMinter minter;

    /** The credential the server refused last, or null. Guarded by this. */
    private String refusedCredential;

    public VendorAuthenticator(CredentialStore credentials, TokenMinter minter) {
        this.credentials = credentials;
        this.minter = minter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String token = credentials.getAccessToken();
        if (token == null) {
            token = mint();
        }
        Request request = chain.request();
        // With no token the call still goes out; the server's 401 then reaches authenticate().
        if (token != null) {
            request = request.newBuilder().header(HEADER, bearer(token)).build();
        }
        return chain.proceed(request);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // One re-mint per call: a 401 that answers a retry goes back to the caller.
        if (response.priorResponse() != null) {
            return null;
        }
        String sent = response.request().header(HEADER);
        String token;
        synchronized (this) {
            String current = credentials.getAccessToken();
            if (current != null && !bearer(current).equals(sent)) {
                // Another call re-minted while this one was out: use that token.
                token = current;
            } else {
                credentials.saveAccessToken(null);
                token = mint();
            }
        }
        if (token == null) {
            return null;
        }
        return response.request().newBuilder().header(HEADER, bearer(token)).build();
    }

    /** Mints and stores a token; null when not enrolled or the credential was refused. */
    private synchronized String mint() throws IOException {
        String credential = credentials.getDeviceCredential();
        if (credential == null || credential.equals(refusedCredential)) {
            return null;
        }
        String token = minter.mintToken(credentials.getDeviceId(), credential);
        if (token == null) {
            refusedCredential = credential;
            KdsLog.warn(WHERE, "device credential refused; no token until the tablet enrols again");
            return null;
        }
        credentials.saveAccessToken(token);
        return token;
    }

    private static String bearer(String token) {
        return "Bearer " + token;
    }
}
