/*
 * Drives the launcher through AppTestBase. With nobody signed in it opens the log-in screen, where
 * Up returns from sign-in and Back finishes the activity. When signed in it opens the main screen,
 * which needs two Back presses to exit.
 */
package com.ralratra.main;

import android.view.MenuItem;

import com.ralratra.AppTestBase;
import com.ralratra.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the start screen, up and back, and the double-back exit. */
public class StartTest extends AppTestBase {
    @Test
    public void nobodySignedInStartsOnLogInScreenWhereUpReturnsAndBackExits() {
        start();
        assertEquals("logIn", topTag());
        assertEquals(activity.getString(R.string.title_log_in), activity.getTitle().toString());

        click(R.id.sign_in_button);
        assertEquals("signIn", topTag());
        // Selecting an item with the home id is how the action bar reports a tap on Up.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        idle();
        assertEquals("logIn", topTag());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInStartsOnMainScreenWhichExitsOnSecondBack() throws Exception {
        startSignedIn("start@example.com");
        assertEquals(activity.getString(R.string.title_main), activity.getTitle().toString());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The second press comes 200 ms after the first and must still count as the double back.
        Thread.sleep(200);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
