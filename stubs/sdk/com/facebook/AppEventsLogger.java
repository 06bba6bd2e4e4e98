// Stand-in for the Facebook SDK's AppEventsLogger: app activation analytics, which the stand-in does not record.
package com.facebook;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
