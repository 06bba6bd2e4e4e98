// Stand-in for the Google+ People API: gives the signed-in account's profile.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class People {

    People() {
    }

    /** Returns null unless the client is connected with a signed-in account. */
    public Person getCurrentPerson(GoogleApiClient client) {
        return client.isConnected() && Plus.signedIn ? Plus.person : null;
    }
}
