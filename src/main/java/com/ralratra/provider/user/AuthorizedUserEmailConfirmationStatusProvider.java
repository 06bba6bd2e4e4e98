/*
 * Answers whether the signed-in user's email is confirmed by asking the server once and keeping
 * the answer in memory. getInstance builds one shared instance, which reads the user id and token
 * from AuthorizationInformationProvider at construction and reuses them until close drops it, so
 * the next getInstance reads them afresh.
 */
package com.ralratra.provider.user;

import android.content.Context;
import android.support.v4.util.Pair;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.AuthorizationInformationProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizedUserEmailConfirmationStatusProvider implements Closeable {
    private static AuthorizedUserEmailConfirmationStatusProvider instance;

    private int authorizedUserId;
    private String authorizationToken;
    /**
     * Null means unknown: nothing has been fetched or set yet, or the last request did not produce
     * a value.
     */
    private Boolean emailConfirmed;

    public static synchronized AuthorizedUserEmailConfirmationStatusProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AuthorizedUserEmailConfirmationStatusProvider(context);
        }

        return instance;
    }

    public Boolean isEmailConfirmed() {
        // The request runs on the calling thread only while the value is null; once a value is
        // stored, no request is made until setEmailConfirmed(null) is called or a new instance is
        // built.
        if (emailConfirmed == null) {
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
            urlParameters.add(new Pair<>("a_t", authorizationToken));

            HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
            JSONObject jsonObject = httpRequestHelper.makeHttpRequest("is_email_confirmed.php", "GET", urlParameters);

            if (jsonObject != null) {
                try {
                    int serverResponseCode = jsonObject.getInt("s_r_c");
                    // Only response code 0 stores a value. Any other code, a null response or a
                    // JSON error leaves the field null, so this call returns null and the next
                    // call tries again.
                    if (serverResponseCode == 0) {
                        emailConfirmed = jsonObject.getBoolean("e_c");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return emailConfirmed;
    }

    public void setEmailConfirmed(Boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    @Override
    public void close() {
        instance = null;
    }

    private AuthorizedUserEmailConfirmationStatusProvider(Context context) {
        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(context);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }
}
