/*
 * Hosts every screen as a fragment in one container, swapping them through back-stack transactions
 * whose entry names equal the fragment tags, and picks the first screen by whether a user id is
 * stored. Each back stack change recomputes the action bar's up button and title from the top
 * entry's name. Back presses pop the stack until one entry remains; there a second press within
 * two seconds, or any press on the log-in screen, finishes the activity. Key events and activity
 * results are routed to fragments found by the top entry's name, and a shared no-connection
 * fragment stands in for requested screens while offline.
 */
package com.ralratra.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralratra.R;
import com.ralratra.fragment.NoNetworkConnectionFragment;
import com.ralratra.helper.AppSession;
import com.ralratra.preliminary.LogInFragment;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.FragmentTitleProvider;
import com.ralratra.provider.web.ConnectionAvailabilityProvider;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener {

    private FragmentManager fragmentManager;
    /**
     * Created lazily on the first offline request, reused afterwards, and dropped in onLowMemory
     * so it can be rebuilt.
     */
    private NoNetworkConnectionFragment noNetworkConnectionFragment;
    private ActionBar actionBar;
    /**
     * Volatile because the waiter thread in onBackPressed writes it while the main thread reads
     * it.
     */
    private volatile boolean backButtonDoublePressed;
    private Toast exitConfirmationToast;
    private AppSession appSession;
    private AuthorizationInformationProvider authorizationInformationProvider;

    /**
     * The transaction is added to the back stack under the same string as the fragment tag, so the
     * top entry's name always finds the shown fragment; onActivityResult, onKeyDown and the title
     * logic depend on this. The four animations are enter and exit for forward moves, then enter
     * and exit for pops.
     */
    public void showFragment(final Fragment fragment, final String tag) {

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_from_right,
                R.anim.slide_to_left,
                R.anim.slide_from_left,
                R.anim.slide_to_right
        );
        fragmentTransaction.replace(R.id.containerView, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    public void showGivenFragmentOrNoNetworkConnectionFragment(final Fragment fragment,
                                                               final String tag) {

        final ConnectionAvailabilityProvider connectionAvailabilityProvider =
                ConnectionAvailabilityProvider.getInstance(this);
        boolean isConnectionAvailable = connectionAvailabilityProvider.isConnectionAvailable();

        final Fragment toShow;
        final String fragmentTag;

        if (isConnectionAvailable) {
            toShow = fragment;
            fragmentTag = tag;
        } else {
            if (noNetworkConnectionFragment == null) {
                noNetworkConnectionFragment = new NoNetworkConnectionFragment();
            }
            // The no-connection fragment receives the requested tag under "f_t" and the requested
            // fragment's arguments under "f_a", while it is itself shown under the tag
            // "noConnection".
            final Bundle arguments = new Bundle();
            arguments.putString("f_t", tag);
            arguments.putBundle("f_a", fragment.getArguments());
            noNetworkConnectionFragment.setArguments(arguments);
            toShow = noNetworkConnectionFragment;
            fragmentTag = "noConnection";
        }

        showFragment(toShow, fragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        backButtonDoublePressed = false;
        exitConfirmationToast = Toast.makeText(this, R.string.exit_confirmation, Toast.LENGTH_SHORT);
        appSession = AppSession.getInstance(this);
        authorizationInformationProvider = AuthorizationInformationProvider.getInstance(this);

        final String startFragmentTag;
        // A stored user id of 0 means nobody is signed in, so the log-in screen comes first; any
        // other id starts on the main screen.
        if (authorizationInformationProvider.getAuthorizedUserId() == 0) {
            startFragmentTag = "logIn";
        } else {
            startFragmentTag = "main";
        }

        final Fragment fragment = fragmentManager.findFragmentByTag(startFragmentTag);
        if (fragment == null) { // When configuration changes fragment is already shown
            final Fragment toShow = createFragment(startFragmentTag);
            showFragment(toShow, startFragmentTag);
        } else {
            // After a recreation the fragment manager restores its stack but no back stack change
            // is fired, so the up button and title are reapplied here by hand.
            resolveHomeButtonVisibilityAndTitle(fragmentManager.getBackStackEntryCount());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is resumed and paused only while a user is logged in. The provider is looked
        // up each time, since logging out closes it and the next sign-in makes a new one.
        if (AuthorizationInformationProvider.getInstance(this).getAuthorizedUserId() != 0) {
            appSession.resume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AuthorizationInformationProvider.getInstance(this).getAuthorizedUserId() != 0) {
            appSession.pause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            case android.R.id.home: {
                int backStackEntriesCount = fragmentManager.getBackStackEntryCount();
                final String currentBackStackEntryTag = getCurrentBackStackEntryName(backStackEntriesCount);
                // Up pops one screen unless the main screen is on top; in that case the case block
                // has no break and falls through to default, leaving the item to the superclass.
                if ( ! currentBackStackEntryTag.equals("main")) {
                    fragmentManager.popBackStack();
                    result = true;
                    break;
                }
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int backStackEntriesCount = fragmentManager.getBackStackEntryCount();
        final String currentBackStackEntryTag = getCurrentBackStackEntryName(backStackEntriesCount);

        // Keys reach the fragment only while the main screen is on top; that fragment must
        // implement OnKeyDownListener or the cast throws ClassCastException. Its return value is
        // ignored and the superclass decides the result.
        if (currentBackStackEntryTag.equals("main")) {
            MainActivity.OnKeyDownListener onKeyDownListener = (OnKeyDownListener) fragmentManager
                    .findFragmentByTag("main");
            onKeyDownListener.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        int backStackEntriesCount = fragmentManager.getBackStackEntryCount();

        // With one entry left, popping would empty the container, so this branch decides on exit
        // instead. Example: the first press on main shows the toast and starts a thread that holds
        // the flag true for 2000 ms; a second press in that window finishes the activity.
        if (backStackEntriesCount == 1) {

            final String currentBackStackEntryName = getCurrentBackStackEntryName(backStackEntriesCount);

            if (backButtonDoublePressed || currentBackStackEntryName.equals("logIn")) {
                exitConfirmationToast.cancel();
                // The listener is detached before finishing so this activity stops reacting to
                // back stack changes from then on.
                fragmentManager.removeOnBackStackChangedListener(this);
                finish();
            } else {
                exitConfirmationToast.show();
                Thread backButtonDoublePressWaiter = new Thread() {
                    public void run() {
                        backButtonDoublePressed = true;
                        try {
                            sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        backButtonDoublePressed = false;
                    }
                };
                backButtonDoublePressWaiter.start();
            }

        } else {
            // With two or more entries a press simply returns to the previous screen, and
            // onBackStackChanged updates the action bar.
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the fragment whose tag equals the top entry name, which showFragment
        // guarantees; the activity itself does not act on it.
        int backStackEntriesCount = fragmentManager.getBackStackEntryCount();
        String currentBackStackEntryName = getCurrentBackStackEntryName(backStackEntriesCount);
        Fragment fragment = fragmentManager.findFragmentByTag(currentBackStackEntryName);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        noNetworkConnectionFragment = null;
    }

    @Override
    public void onBackStackChanged() {

        int backStackEntriesCount = fragmentManager.getBackStackEntryCount();

        // An empty stack is skipped because reading the top entry would ask for index -1.
        if (backStackEntriesCount != 0) {
            resolveHomeButtonVisibilityAndTitle(backStackEntriesCount);
        }
    }

    private void resolveHomeButtonVisibilityAndTitle(int backStackEntriesCount) {
        resolveHomeButtonVisibility(backStackEntriesCount);
        resolveTitle(backStackEntriesCount);
    }

    private void resolveHomeButtonVisibility(int backStackEntriesCount) {
        boolean show;
        // Example: one entry named "logIn" hides the up button, one entry named "main" shows it,
        // and any count of two or more shows it.
        if (backStackEntriesCount > 1 ||
                getCurrentBackStackEntryName(backStackEntriesCount).equals("main")) {
            show = true;
        } else {
            show = false;
        }
        actionBar.setHomeButtonEnabled(show);
        actionBar.setDisplayHomeAsUpEnabled(show);
    }

    private void resolveTitle(int backStackEntriesCount) {
        FragmentTitleProvider fragmentTitleProvider = FragmentTitleProvider.getInstance();
        // The title is looked up by the top entry's name, so every tag passed to showFragment
        // needs a title there.
        setTitle(fragmentTitleProvider.getTitle(getCurrentBackStackEntryName(backStackEntriesCount)));
    }

    private Fragment createFragment(String tag) {
        final Fragment fragment;
        // Any tag other than "logIn" yields the main fragment.
        if (tag.equals("logIn")) {
            fragment = new LogInFragment();
        } else {
            fragment = new MainFragment();
        }
        return fragment;
    }

    private String getCurrentBackStackEntryName(int backStackEntriesCount) {
        // The top entry sits at index count - 1, so callers must pass a count of at least 1.
        final FragmentManager.BackStackEntry backStackEntry =
                fragmentManager.getBackStackEntryAt(backStackEntriesCount - 1);
        return backStackEntry.getName();
    }

    /**
     * Implemented by the fragment shown under "main" so that onKeyDown can hand it key presses.
     */
    public interface OnKeyDownListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }
}
