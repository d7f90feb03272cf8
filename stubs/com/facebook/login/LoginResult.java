// Stand-in for the Facebook SDK (not served): what a successful login gives (the signed-in user
// is then AccessToken's and Profile's current one).
package com.facebook.login;

/**
 * Empty here; the SDK's result holds the access token and the granted and denied permissions.
 */
public class LoginResult {
}
