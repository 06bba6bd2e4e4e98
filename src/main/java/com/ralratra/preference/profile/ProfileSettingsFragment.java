/*
 * Shows the profile settings screen, picking one of two preference XMLs depending on whether the
 * stored login passes email validation. A login that is not an email is treated as a third-party
 * SNS account and gets the reduced layout. When the screen stops, the stored target fragment is
 * refreshed with the current authorized user, so edits made here show up on the profile screen.
 */
package com.ralratra.preference.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;

import com.ralratra.R;
import com.ralratra.helper.input.EmailValidator;
import com.ralratra.main.AuthorizedUserProfileFragment;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;

public class ProfileSettingsFragment extends PreferenceFragment {
    // The target lives in MainFragment's child fragment manager while this screen is shown in
    // the activity's, which the support library refuses as a target, so the target is kept here.
    private Fragment targetFragment;

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        // The base method is not called and the request code is dropped; only this field holds the
        // target.
        targetFragment = fragment;
    }

    private AuthorizationInformationProvider authorizationInformationProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        authorizationInformationProvider = AuthorizationInformationProvider.getInstance(activity);

        int preferencesResource;

        if (isThirdPartySNSUser()) {
            preferencesResource = R.xml.profile_settings_third_party_sns_user;
        }
        else {
            preferencesResource = R.xml.profile_settings;
        }

        addPreferencesFromResource(preferencesResource);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cast assumes any target set is an AuthorizedUserProfileFragment; a null target stays
        // null.
        AuthorizedUserProfileFragment authorizedUserProfileFragment = (AuthorizedUserProfileFragment) targetFragment;

        User authorizedUser = authorizationInformationProvider.getAuthorizedUser();

        // Skipped when no target was set or no user is currently authorized.
        if (authorizedUserProfileFragment != null && authorizedUser != null)
            authorizedUserProfileFragment.displayUser(authorizedUser);
    }

    private boolean isThirdPartySNSUser() {
        EmailValidator emailValidator = new EmailValidator();

        // Any login that fails email validation, not only empty ones, counts as third-party.
        return !emailValidator.isValid(authorizationInformationProvider.getLogin());
    }

}
