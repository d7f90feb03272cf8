// Stand-in for Google Sign-In (play-services-auth, not served; these machines have no Google
// sign-in service). The sign-in state lives in this process only: silent sign-in succeeds only
// after an interactive sign-in here, and sign-out or revoke ends it. An interactive sign-in signs
// in a Google account of the device's AccountManager: the one the sign-in view's answer names
// (AccountManager.KEY_ACCOUNT_NAME), else the one the options name (setAccountName), else the only
// one. The tokens it hands out carry the options' server client id: the id token is an unsigned
// JWT ({"alg":"none"}) whose aud and azp are the client id, the server auth code is "4/" followed
// by base64url JSON with client_id, sub and a one-time nonce.
// GoogleSignInAccount and GoogleSignInOptions are the real ones from play-services-base.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

public final class GoogleSignIn {
    private static final String ACCOUNT_TYPE = "com.google";
    /** The version GoogleSignInAccount's parcel carries. */
    private static final int ACCOUNT_VERSION = 3;
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The account signed in in this process and its name; null before an interactive sign-in and after sign-out. */
    private static GoogleSignInAccount signedIn;
    private static String signedInName;
    /** The options of the sign-in view waiting for its answer, and the context to find accounts. */
    private static GoogleSignInOptions pending;
    private static Context pendingContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The context is ignored and only this process's sign-in is returned, so the answer is null
     * after a restart, whereas the real call reads the account the SDK saved in the app's storage.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /**
     * The sign-in view's answer: null when the user left it (cancelled); any intent when the user
     * went through it, optionally naming the picked account under AccountManager.KEY_ACCOUNT_NAME.
     */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInOptions options = pending;
        Context context = pendingContext;
        pending = null;
        pendingContext = null;
        if (data == null) {
            return failure(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign in action cancelled");
        }
        if (options == null) {
            return failure(GoogleSignInStatusCodes.SIGN_IN_FAILED, "no sign-in in progress");
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null && options.getAccount() != null) {
            name = options.getAccount().name;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (name == null) {
            if (accounts.length == 0) {
                return failure(GoogleSignInStatusCodes.SIGN_IN_FAILED, "no Google account on the device");
            }
            if (accounts.length > 1) {
                return failure(GoogleSignInStatusCodes.SIGN_IN_FAILED, "several Google accounts on the device and none chosen");
            }
            name = accounts[0].name;
        } else if (!contains(accounts, name)) {
            return failure(GoogleSignInStatusCodes.SIGN_IN_FAILED, "account " + name + " is not on the device");
        }
        signedInName = name;
        signedIn = newAccount(name, options);
        return Tasks.forResult(signedIn);
    }

    static synchronized void showSignIn(Context context, GoogleSignInOptions options) {
        pending = options;
        pendingContext = context.getApplicationContext();
    }

    /** A fresh sign-in of the signed-in account for these options, or null when none is signed in. */
    static synchronized GoogleSignInAccount signInSilently(GoogleSignInOptions options) {
        if (signedIn == null) {
            return null;
        }
        signedIn = newAccount(signedInName, options);
        return signedIn;
    }

    static synchronized void signOut() {
        signedIn = null;
        signedInName = null;
    }

    static <T> Task<T> failure(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }

    static <T> Task<T> signInRequired() {
        return failure(CommonStatusCodes.SIGN_IN_REQUIRED, CommonStatusCodes.getStatusCodeString(CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    private static boolean contains(Account[] accounts, String name) {
        for (Account account : accounts) {
            if (account.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static GoogleSignInAccount newAccount(String accountName, GoogleSignInOptions options) {
        // The id comes from the account name alone (a name-based UUID's upper 64 bits with the
        // sign bit cleared), so one account always gets the same id, whereas the real id is the
        // Google account's own, issued by Google.
        String id = Long.toString(UUID.nameUUIDFromBytes(accountName.getBytes(UTF8)).getMostSignificantBits() & Long.MAX_VALUE);
        ArrayList<Scope> scopes = options.getScopes();
        String email = scopes.contains(new Scope(Scopes.EMAIL)) ? accountName : null;
        String clientId = options.getServerClientId();
        long now = System.currentTimeMillis() / 1000L;
        String idToken = null;
        String authCode = null;
        try {
            if (options.isIdTokenRequested()) {
                JSONObject claims = new JSONObject()
                        .put("iss", "https://accounts.google.com")
                        .put("azp", clientId)
                        .put("aud", clientId)
                        .put("sub", id)
                        .put("iat", now)
                        .put("exp", now + TOKEN_LIFETIME_SECONDS);
                if (email != null) {
                    claims.put("email", email).put("email_verified", true);
                }
                idToken = base64(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + base64(claims) + ".";
            }
            if (options.isServerAuthCodeRequested()) {
                authCode = "4/" + base64(new JSONObject()
                        .put("client_id", clientId)
                        .put("sub", id)
                        .put("nonce", UUID.randomUUID().toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The real account's own fields, in its parcel order: version, id, id token, email, display
        // name, photo, server auth code, expiry, obfuscated id, granted scopes, given and family name.
        // (The constructor is the package's own, the one the real sign-in builds its accounts with.)
        return new GoogleSignInAccount(ACCOUNT_VERSION, id, idToken, email, null, null, authCode,
                now + TOKEN_LIFETIME_SECONDS, id, scopes, null, null);
    }

    private static String base64(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(UTF8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
