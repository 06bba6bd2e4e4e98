// Stand-in for the Odnoklassniki SDK: authorizes the device's OK user, which a caller sets, through an activity result, then answers users.getCurrentUser with that user.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {

    private static final int OAUTH_REQUEST_CODE = 0x4f4b;
    private static final String ACCESS_TOKEN = "access_token";
    private static final String SESSION_SECRET_KEY = "session_secret_key";

    private static Odnoklassniki instance;
    private static volatile Map<String, String> deviceUser;

    private volatile String accessToken;

    private Odnoklassniki() {
    }

    /**
     * Sets the device's OK user as users.getCurrentUser gives it (uid, first_name, gender "male"/"female",
     * birthday "yyyy-MM-dd"); null: none, so an authorization is cancelled.
     */
    public static void setCurrentUser(Map<String, String> user) {
        deviceUser = user;
    }

    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appKey) {
        if (instance == null) {
            instance = new Odnoklassniki();
        }
        return instance;
    }

    /** Runs the authorization, whose answer comes back later as the activity's result. */
    public void requestAuthorization(final Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        final Intent result = new Intent();
        final int resultCode;
        if (deviceUser != null) {
            result.putExtra(ACCESS_TOKEN, UUID.randomUUID().toString());
            result.putExtra(SESSION_SECRET_KEY, UUID.randomUUID().toString());
            resultCode = Activity.RESULT_OK;
        } else {
            resultCode = Activity.RESULT_CANCELED;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> activity.onActivityResult(OAUTH_REQUEST_CODE, resultCode, result, null));
    }

    public boolean isActivityRequestOAuth(int requestCode) {
        return requestCode == OAUTH_REQUEST_CODE;
    }

    /** Keeps the token and tells the listener; returns whether the authorization succeeded. */
    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        String token = data == null ? null : data.getStringExtra(ACCESS_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null) {
            listener.onError("authorization canceled");
            return false;
        }
        accessToken = token;
        Map<String, String> tokens = new HashMap<String, String>();
        tokens.put(ACCESS_TOKEN, token);
        tokens.put(SESSION_SECRET_KEY, data.getStringExtra(SESSION_SECRET_KEY));
        listener.onSuccess(new JSONObject(tokens));
        return true;
    }

    /** The stand-in starts no posting or invite widget, so no result is one of theirs. */
    public boolean isActivityRequestViral(int requestCode) {
        return false;
    }

    public boolean onActivityResultResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        return false;
    }

    /** Answers users.getCurrentUser with the device's user as JSON; safe to call from any thread. */
    public String request(String apiMethod, Map<String, String> params, String httpMethod) throws IOException {
        Map<String, String> user = deviceUser;
        if (accessToken == null || user == null) {
            throw new IOException("not authorized");
        }
        if (!"users.getCurrentUser".equals(apiMethod)) {
            throw new IOException("unknown method " + apiMethod);
        }
        return new JSONObject(user).toString();
    }

    public void clearTokens() {
        accessToken = null;
    }
}
