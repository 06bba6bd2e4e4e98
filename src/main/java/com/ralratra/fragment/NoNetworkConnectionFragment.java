/*
 * Stands in for a screen that needs the network. It shows a retry button that rechecks
 * connectivity. When a connection exists, it rebuilds the screen named by the "f_t" argument and
 * passes it the bundle stored under "f_a". It then pops the back-stack entry on top and adds the
 * rebuilt screen under the same tag.
 */
package com.ralratra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.preference.profile.ProfileSettingsFragment;
import com.ralratra.preliminary.SignInFragment;
import com.ralratra.preliminary.SignUpFragment;
import com.ralratra.preliminary.passwordReset.PasswordResetFragment;
import com.ralratra.preliminary.socialNetworksIntegration.SocialNetworkSelectionFragment;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;

public class NoNetworkConnectionFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_connection, container, false);
        Button retry = (Button) view.findViewById(R.id.retry);
        retry.setOnClickListener(this);
        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(R.string.no_network_connection);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.retry:
                ConnectionAvailabilityProvider connectionAvailabilityProvider = ConnectionAvailabilityProvider.getInstance(getActivity());
                boolean isConnectionAvailable = connectionAvailabilityProvider.isConnectionAvailable();
                // Without a connection the click does nothing and this screen stays.
                if (isConnectionAvailable) {
                    // The tag must be one of the nine values tested below; any other leaves
                    // fragment null before setArguments.
                    String fragmentTag = getArguments().getString("f_t");
                    Fragment fragment = null;
                    if (fragmentTag.equals("signIn")) {
                        fragment = new SignInFragment();
                    } else if (fragmentTag.equals("signUp")) {
                        fragment = new SignUpFragment();
                    } else if (fragmentTag.equals("logInThrough")) {
                        fragment = new SocialNetworkSelectionFragment();
                    } else if (fragmentTag.equals("passwordReset")) {
                        fragment = new PasswordResetFragment();
                    } else if (fragmentTag.equals("submitMeeting")) {
                        fragment = new CreateMeetingFragment();
                    } else if (fragmentTag.equals("potentialCompanions")) {
                        fragment = new PotentialCompanionsFragment();
                    } else if (fragmentTag.equals("reportBug")) {
                        fragment = new MailToDevelopersFragment();
                    }else if (fragmentTag.equals("profileSettings")) {
                        fragment = new ProfileSettingsFragment();
                    } else if (fragmentTag.equals("companionsLocations")) {
                        fragment = new CompanionsLocationsFragment();
                    }
                    // The asked screen's own arguments come along under "f_a".
                    fragment.setArguments(getArguments().getBundle("f_a"));
                    FragmentManager fragmentManager = getFragmentManager();
                    // popBackStack and commit are both queued and run in this order, so the top
                    // entry is removed before the new screen replaces the container.
                    fragmentManager.popBackStack();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.containerView, fragment, fragmentTag);
                    // Using the same string as both the fragment tag and the back-stack name lets
                    // the screen be found or popped by that name later.
                    fragmentTransaction.addToBackStack(fragmentTag);
                    fragmentTransaction.commit();
                }
                break;
        }
    }

}
