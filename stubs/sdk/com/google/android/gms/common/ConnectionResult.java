// Stand-in for Play services' ConnectionResult: why a connection failed, and the sign-in that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;
    private final BooleanSupplier resolution;

    /** resolution asks the user's consent and tells whether it was given; null when nothing resolves the error. */
    public ConnectionResult(int errorCode, BooleanSupplier resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Runs the sign-in later on the main thread; its answer comes back as the activity's result. */
    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        new Handler(Looper.getMainLooper()).post(() -> activity.onActivityResult(requestCode,
                resolution.getAsBoolean() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null, null));
    }
}
