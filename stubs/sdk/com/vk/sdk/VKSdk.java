// Stand-in for the VK SDK's VKSdk: authorizes the device's VK user, which a caller sets, through an activity result of the top activity.
package com.vk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKApiUserFull;

public final class VKSdk {

    static final int AUTHORIZATION_REQUEST_CODE = 0xf228;

    private static VKSdkListener listener;
    private static volatile VKApiUserFull deviceUser;
    private static volatile VKAccessToken token;

    private VKSdk() {
    }

    /** Sets the device's VK user (null: none, so an authorization is denied). */
    public static void setUser(VKApiUserFull user) {
        deviceUser = user;
    }

    /** The authorized user, or null without a token. */
    public static VKApiUserFull getLoggedInUser() {
        return token != null ? deviceUser : null;
    }

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        authorize(scope);
    }

    /** Runs the authorization, whose answer comes back later as the top activity's result. */
    public static void authorize(String... scope) {
        final Activity activity = VKUIHelper.getTopActivity();
        final int resultCode = deviceUser != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(
                () -> activity.onActivityResult(AUTHORIZATION_REQUEST_CODE, resultCode, null, null));
    }

    public static void logout() {
        token = null;
    }

    static void onAuthorizationResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK && deviceUser != null) {
            token = new VKAccessToken();
            listener.onReceiveNewToken(token);
        } else {
            listener.onAccessDenied(new VKError("authorization canceled"));
        }
    }
}
