/*
 * Stand-in for the Facebook SDK's ShareContent. Facebook's login, Graph and sharing are a sign-in
 * service with no server here: what a share dialog shares.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
