// Stand-in for the Facebook SDK's Session: logs in the device's Facebook user, which a caller sets, through the login's activity result.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {

    private static final int LOGIN_REQUEST_CODE = 64206;

    /** Hears the session open with its user, or close with null. */
    public interface StatusCallback {
        void call(Session session, GraphUser user);
    }

    private static volatile GraphUser deviceUser;
    private static Session activeSession;

    private final StatusCallback callback;
    private GraphUser user;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    /** Sets the device's Facebook user (null: none, so a login is cancelled). */
    public static void setUser(GraphUser user) {
        deviceUser = user;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Makes a new active session and runs the login, whose answer comes back later as the activity's result. */
    public static void openActiveSession(final Activity activity, StatusCallback callback) {
        activeSession = new Session(callback);
        final int resultCode = deviceUser != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(
                () -> activity.onActivityResult(LOGIN_REQUEST_CODE, resultCode, null, null));
    }

    void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == LOGIN_REQUEST_CODE) {
            user = resultCode == Activity.RESULT_OK ? deviceUser : null;
            callback.call(this, user);
        }
    }

    public void closeAndClearTokenInformation() {
        if (user != null) {
            user = null;
            callback.call(this, null);
        }
    }
}
