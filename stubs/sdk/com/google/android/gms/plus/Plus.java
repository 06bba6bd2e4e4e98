// Stand-in for the Google+ sign-in API: signs in the device's Google account, whose profile a caller sets, once the user consents.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api() {
        @Override
        protected boolean isSignedIn() {
            return signedIn && person != null;
        }

        @Override
        protected boolean signIn() {
            signedIn = person != null;
            return signedIn;
        }
    };

    public static final Scope SCOPE_PLUS_LOGIN = new Scope();

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    static volatile Person person;
    static volatile boolean signedIn;

    private Plus() {
    }

    /** Sets the profile of the device's Google account (null: no account, which also signs it out). */
    public static void setPerson(Person devicePerson) {
        person = devicePerson;
    }
}
