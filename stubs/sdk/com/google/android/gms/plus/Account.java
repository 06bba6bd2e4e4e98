// Stand-in for the Google+ Account API: forgets the signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Account {

    Account() {
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        Plus.signedIn = false;
    }

    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
        // Unlike Play services, which revokes the app's access with Google, this stub only clears
        // the local sign-in flag.
        Plus.signedIn = false;
        client.disconnect();
        return new PendingResult<Status>(new Status());
    }
}
