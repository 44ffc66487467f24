/*
 * Stand-in for the Facebook SDK's GraphResponse. Facebook's login, Graph and sharing are a sign-
 * in service with no server here: a Graph answer, with its error when it failed.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookException error;

    public GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
