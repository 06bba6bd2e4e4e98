// Stand-in for the Facebook SDK's FacebookDialog: only its callback types; the stand-in opens no dialog.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

    private FacebookDialog() {
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }
}
