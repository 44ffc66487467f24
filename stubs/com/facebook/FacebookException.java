/*
 * Stand-in for the Facebook SDK's FacebookException. Facebook's login, Graph and sharing are a
 * sign-in service with no server here: an error of a login, Graph or share call.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
