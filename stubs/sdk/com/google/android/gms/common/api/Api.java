// Stand-in for Play services' Api: a service a GoogleApiClient connects to; one that needs the user's consent overrides both checks.
package com.google.android.gms.common.api;

public class Api {

    /** Whether the user has consented, so that a client may connect. */
    protected boolean isSignedIn() {
        return true;
    }

    /** Asks the user's consent; returns whether it was given. */
    protected boolean signIn() {
        return true;
    }
}
