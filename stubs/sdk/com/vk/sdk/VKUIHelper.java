// Stand-in for the VK SDK's VKUIHelper: tracks the top activity and turns the authorization's activity result into the listener's callbacks.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public final class VKUIHelper {

    private static Activity topActivity;

    private VKUIHelper() {
    }

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == VKSdk.AUTHORIZATION_REQUEST_CODE) {
            VKSdk.onAuthorizationResult(resultCode);
        }
    }
}
