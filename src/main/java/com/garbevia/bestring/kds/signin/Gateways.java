package com.garbevia.bestring.kds.signin;

import android.content.Context;

import com.garbevia.bestring.kds.R;

/** Picks the sign-in gateway the build signs in against. */
public final class Gateways {

    private Gateways() {
    }

    /** The qatest build signs in against the online ordering API with the build's key. */
    public static SignInGateway forThisBuild(Context context) {
        return new HttpSignInGateway(
                context.getString(R.string.online_ordering_api_url),
                context.getString(R.string.online_ordering_api_authentication));
    }
}
