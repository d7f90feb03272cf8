// Stand-in for Google Sign-In's client (play-services-auth, not served); see GoogleSignIn. The
// sign-in view is a plain intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN, extras
// "serverClientId" and, when the options name one, the account under AccountManager.KEY_ACCOUNT_NAME)
// that the caller starts for a result; nothing declares an activity for it, the host answers it.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.context = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        // Making the intent here also records these options as the pending sign-in, so only the
        // last intent made gets answered; the real getSignInIntent keeps no such state.
        GoogleSignIn.showSignIn(context, options);
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("serverClientId", options.getServerClientId());
        if (options.getAccount() != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, options.getAccount().name);
        }
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signInSilently(options);
        return account != null ? Tasks.forResult(account) : GoogleSignIn.<GoogleSignInAccount>signInRequired();
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }

    /** Ends the sign-in as signOut does; this stand-in keeps no grant beyond it. */
    public Task<Void> revokeAccess() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
