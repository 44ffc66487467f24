/*
 * Stand-in for the Facebook SDK's FacebookSdk. Facebook's login, Graph and sharing are a sign-in
 * service with no server here: this plain replacement lets the game's Facebook plugin run.
 */
package com.facebook;

public final class FacebookSdk {
    public static String getSdkVersion() {
        // Fixed text here; the SDK returns its version number.
        return "stand-in";
    }
}
