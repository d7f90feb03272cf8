// Stand-in for Google Sign-In's status codes (play-services-auth, not served): the two failures
// the sign-in stand-in reports, with the values of the real SDK.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Lacks the SDK's other codes, such as SIGN_IN_CURRENTLY_IN_PROGRESS (12502).
 */
public final class GoogleSignInStatusCodes extends CommonStatusCodes {
    /** The sign-in could not be done (no account to sign in, an account not on the device). */
    public static final int SIGN_IN_FAILED = 12500;
    /** The user left the sign-in view without signing in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
