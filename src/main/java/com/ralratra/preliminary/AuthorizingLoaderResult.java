package com.ralratra.preliminary;

/**
 * Object that can be returned by a loader that exists for the purpose of authorizing the user
 */
public class AuthorizingLoaderResult {

    /**
     * Callers treat only 0 as success. The user id and token are set only then.
     */
    public int serverResponseCode;
    public int authorizedUserId;
    public String login;
    public String authorizationToken;

    public AuthorizingLoaderResult() {
        serverResponseCode = -1; //by default in case of exception
    }
}
