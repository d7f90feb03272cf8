/*
 * A single callback with no arguments, so it does not carry the token.
 */
package com.privotix.unityplugin;

/**
 * Called by MyFirebaseInstanceIdService when the Firebase token is refreshed.
 */
public interface IFirebaseTokenRefreshedCallback {
	void onNotify();
}
