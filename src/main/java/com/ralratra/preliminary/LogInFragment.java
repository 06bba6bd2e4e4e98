/*
 * Start screen offering sign up, sign in, or login through a social network; each button opens the
 * matching fragment through MainActivity, which shows either that fragment or a no-connection one.
 * The target fragments are created on first use, reused afterwards, and dropped on low memory to
 * be rebuilt on the next click. Clicks arriving within one second of the last accepted click are
 * ignored.
 */
package com.ralratra.preliminary;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralratra.R;
import com.ralratra.main.MainActivity;
import com.ralratra.preliminary.socialNetworksIntegration.SocialNetworkSelectionFragment;

public class LogInFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onActivityCreated; onClick depends on it being set.
     */
    private MainActivity activity;

    private SignInFragment signInFragment;
    private SignUpFragment signUpFragment;
    private SocialNetworkSelectionFragment socialNetworkSelectionFragment;

    /**
     * Starts at 0 and elapsedRealtime counts milliseconds since boot, so the first click normally
     * passes the check.
     */
    private long lastClickTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_in_options_fragment, container, false);

        Button signUpButton = (Button) view.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(this);

        Button signInButton = (Button) view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        Button loginThroughButton = (Button) view.findViewById(R.id.login_through_button);
        loginThroughButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Dropping these references frees them; onClick recreates any that are null.
        signInFragment = null;
        signUpFragment = null;
        socialNetworkSelectionFragment = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity)getActivity();
    }

    @Override
    public void onClick(View v) {
        // Example: if a click is accepted at 5000 ms, a click at 5600 is ignored (600 < 1000) and
        // does not move lastClickTime, so a click at 6100 is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.sign_in_button:
                if (signInFragment == null) {
                    signInFragment = new SignInFragment();
                }
                // The tag string passed with each fragment differs per option.
                activity.showGivenFragmentOrNoNetworkConnectionFragment(signInFragment, "signIn");

                break;
            case R.id.sign_up_button:
                if (signUpFragment == null) {
                    signUpFragment = new SignUpFragment();
                }
                activity.showGivenFragmentOrNoNetworkConnectionFragment(signUpFragment, "signUp");

                break;
            case R.id.login_through_button:
                if (socialNetworkSelectionFragment == null) {
                    socialNetworkSelectionFragment = new SocialNetworkSelectionFragment();
                }
                activity.showGivenFragmentOrNoNetworkConnectionFragment(socialNetworkSelectionFragment, "logInThrough");

                break;
        }
    }
}
