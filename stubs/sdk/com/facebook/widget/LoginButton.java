// Stand-in for the Facebook SDK's LoginButton: a click logs the device's Facebook user in and hands it to the callback later on the main thread.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> Session.openActiveSession(getActivity(), (session, user) ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (userInfoChangedCallback != null) {
                        userInfoChangedCallback.onUserInfoFetched(user);
                    }
                })));
    }

    /** The stand-in's user grants every permission asked for. */
    public void setReadPermissions(String... permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    private Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
