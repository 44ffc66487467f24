/*
 * Stand-in for the Facebook SDK's LoginResult. Facebook's login, Graph and sharing are a sign-in
 * service with no server here: the token a login made.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
