/*
 * Wraps Google sign-in and Play Games calls around one activity. Every sign-in call builds a fresh
 * client in getSignInClient, so the account stored in mAccountName by chooseAccount steers every
 * later signIn, signInSilently, signOut and revokeAccess. Interactive steps go out through
 * startActivityForResult and return into onActivityResult, which routes by request code to the
 * chooser or sign-in handlers. Silent sign-in and sign-out finish through task listeners instead.
 * mTokenType records what the last sign-in produced and drops to none on any failure, while score
 * and achievement calls look up the last signed-in account each time.
 */
package com.privotix.unityplugin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in and Play Games for SocialGooglePlay. Sign-in asks for the games sign-in with the
 * email, a server auth code and an id token for the client id; the account picked by
 * chooseAccount (the platform's account chooser) is the one signed in. Results come back through
 * the SignInListener; the score and achievement calls need a signed-in account and report nothing.
 */
public class SocialGooglePlayHelper {

    private static final String TAG = "SocialGooglePlayHelper";
    /**
     * Passed to the chooser as the only allowed type, and used to count accounts when the chooser
     * returns without OK.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * These request codes come back through MobaGameUnityActivity.onActivityResult, which hands every
     * result to all its handlers, so they must stay distinct from the other request codes there.
     */
    private static final int RC_CHOOSE_ACCOUNT = 9000;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LEADERBOARD_UI = 9002;
    private static final int RC_ACHIEVEMENTS_UI = 9003;

    /** getTokenType answers: the last sign-in gave an id token, only a server auth code, or nothing. */
    private static final String TOKEN_TYPE_ID_TOKEN = "idToken";
    private static final String TOKEN_TYPE_AUTH_CODE = "authCode";
    private static final String TOKEN_TYPE_NONE = "none";

    /**
     * onSignInSilently carries no account data, while onSignInSucceeded passes the email, server
     * auth code and id token exactly as the account gives them.
     */
    public interface SignInListener {
        void onSignInSilently();
        void onSignInSucceeded(String email, String authCode, String idToken);
        void onSignInFailed(String msg);
    }

    /**
     * onChoose may receive null or an empty name; only a non-empty name is kept for sign-in.
     */
    public interface ChooseAccountCallback {
        void onChoose(String email);
        void onCancel();
    }

    private Activity mActivity;
    /**
     * Used both as the server client id for the auth code and as the audience of the id token.
     */
    private String mClientId;
    private SignInListener mSignInListener = null;
    /** The callback of the account chooser waiting for its result; null when none waits. */
    private ChooseAccountCallback mChooseAccountCallback = null;
    /** The account picked with chooseAccount; null until one is picked. */
    private String mAccountName = null;
    private String mTokenType = TOKEN_TYPE_NONE;

    public SocialGooglePlayHelper(Activity activity, String clientId) {
        mActivity = activity;
        mClientId = clientId;
    }

    public void setSignInListener(SignInListener listener) {
        mSignInListener = listener;
    }

    /**
     * Reflects only the last sign-in handled here; signOut and revokeAccess leave it unchanged.
     */
    public String getTokenType() {
        return mTokenType;
    }

    /**
     * Opens the platform's chooser for Google accounts. OK with an account name reports that account
     * (and keeps it for signIn); OK without one reports an empty choice; anything else is a cancel,
     * or an empty choice when the device has no Google account to choose.
     */
    @SuppressWarnings("deprecation")
    public void chooseAccount(ChooseAccountCallback callback) {
        // A second call before the first result replaces the waiting callback, so only the newest
        // caller is answered.
        mChooseAccountCallback = callback;
        // Only Google accounts are offered, and alwaysPromptForAccount set to true shows the
        // chooser even when a single account exists.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { GOOGLE_ACCOUNT_TYPE }, true, null, null, null, null);
        if (Utile.isDebug()) Utile.LogDebug(TAG, "chooseAccount");
        mActivity.startActivityForResult(intent, RC_CHOOSE_ACCOUNT);
    }

    /**
     * Succeeds only for an account already signed in; the listener gets onSignInSilently, or
     * onSignInFailed with the error.
     */
    public void signInSilently() {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "signInSilently");
        // The client is built on each call, so it uses whatever mAccountName holds at that moment.
        getSignInClient().silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // The token type is recorded even though the listener hears nothing of the
                    // account.
                    mTokenType = getTokenType(task.getResult());
                    if (Utile.isDebug()) Utile.LogDebug(TAG, "signInSilently, success, tokenType: " + mTokenType);
                    if (mSignInListener != null) mSignInListener.onSignInSilently();
                } else {
                    onSignInFailed("signInSilently", task.getException());
                }
            }
        });
    }

    /** Opens the sign-in view; its result comes back through onActivityResult. */
    public void signIn() {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "signIn, clientId: " + mClientId + ", account: " + mAccountName);
        // An account picked earlier is preset through setAccountName in getSignInClient.
        mActivity.startActivityForResult(getSignInClient().getSignInIntent(), RC_SIGN_IN);
    }

    public void signOut() {
        // The result is only logged; no listener is told, and mTokenType and mAccountName keep
        // their values.
        getSignInClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (Utile.isDebug()) Utile.LogDebug(TAG, "signOut, success: " + task.isSuccessful());
            }
        });
    }

    public void revokeAccess() {
        // As with signOut, the outcome is only logged.
        getSignInClient().revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (Utile.isDebug()) Utile.LogDebug(TAG, "revokeAccess, success: " + task.isSuccessful());
            }
        });
    }

    /** The score comes as text from Unity; one that is not a whole number is logged and dropped. */
    public void submitScore(String leaderboardID, String score) {
        GoogleSignInAccount account = getSignedInAccount("submitScore");
        if (account == null) return;
        long value;
        try {
            // Example: "1200" submits 1200, while "12.5" or an empty string throws
            // NumberFormatException and nothing is submitted.
            value = Long.parseLong(score);
        } catch (NumberFormatException e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "submitScore, not a score: " + score);
            return;
        }
        // The returned task is not observed, so the caller learns nothing of the outcome.
        Games.getLeaderboardsClient(mActivity, account).submitScore(leaderboardID, value);
        if (Utile.isDebug()) Utile.LogDebug(TAG, "submitScore, leaderboard: " + leaderboardID + ", score: " + value);
    }

    public void showLeaderboard(String leaderboardID) {
        GoogleSignInAccount account = getSignedInAccount("showLeaderboard");
        if (account == null) return;
        Games.getLeaderboardsClient(mActivity, account).getLeaderboardIntent(leaderboardID)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Closing the view returns through onActivityResult with
                        // RC_LEADERBOARD_UI, where it is only logged.
                        mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (Utile.isDebug()) Utile.LogError(TAG, "showLeaderboard, error: " + e.toString());
                    }
                });
    }

    public void unlockAchievement(String achieveID) {
        GoogleSignInAccount account = getSignedInAccount("unlockAchievement");
        if (account == null) return;
        // As with submitScore, the unlock task is not observed.
        Games.getAchievementsClient(mActivity, account).unlock(achieveID);
        if (Utile.isDebug()) Utile.LogDebug(TAG, "unlockAchievement, achievement: " + achieveID);
    }

    public void showAchievements() {
        GoogleSignInAccount account = getSignedInAccount("showAchievements");
        if (account == null) return;
        Games.getAchievementsClient(mActivity, account).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, RC_ACHIEVEMENTS_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (Utile.isDebug()) Utile.LogError(TAG, "showAchievements, error: " + e.toString());
                    }
                });
    }

    /** Every result reaches here; only this helper's request codes are handled. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes belonging to other handlers match no branch and are ignored.
        if (requestCode == RC_CHOOSE_ACCOUNT) {
            onChooseAccountResult(resultCode, data);
        } else if (requestCode == RC_SIGN_IN) {
            // resultCode is not checked; a cancelled sign-in view still yields a failed task, and
            // so reaches onSignInFailed.
            onSignInResult(data);
        } else if (requestCode == RC_LEADERBOARD_UI || requestCode == RC_ACHIEVEMENTS_UI) {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onActivityResult, games view closed, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
    }

    private void onChooseAccountResult(int resultCode, Intent data) {
        // The callback is taken and cleared first, so it is answered once and a repeated result
        // with nothing waiting is dropped.
        ChooseAccountCallback callback = mChooseAccountCallback;
        mChooseAccountCallback = null;
        if (callback == null) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "onChooseAccountResult, no chooser waiting");
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // OK whose extras hold an account name reports that name and stores it; OK with null
            // data reports null and leaves mAccountName as it was.
            String email = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onChooseAccountResult, account: " + email);
            // An empty name never replaces the stored one, so an earlier choice survives.
            if (email != null && !email.isEmpty()) mAccountName = email;
            callback.onChoose(email);
        } else if (AccountManager.get(mActivity).getAccountsByType(GOOGLE_ACCOUNT_TYPE).length == 0) {
            // Nothing to choose: the chooser could only offer to add an account, and none came back.
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onChooseAccountResult, no Google account on the device");
            callback.onChoose(null);
        } else {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onChooseAccountResult, cancelled, resultCode: " + resultCode);
            // At least one Google account exists here, so a non-OK result means the chooser was
            // left without a pick.
            callback.onCancel();
        }
    }

    private void onSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        GoogleSignInAccount account;
        try {
            // A failed sign-in surfaces here as ApiException and is reported through
            // onSignInFailed.
            account = task.getResult(ApiException.class);
        } catch (ApiException e) {
            onSignInFailed("signIn", e);
            return;
        }
        // Set before the listener runs, so getTokenType is already current inside
        // onSignInSucceeded.
        mTokenType = getTokenType(account);
        if (Utile.isDebug()) Utile.LogDebug(TAG, "signIn, success, email: " + account.getEmail() + ", tokenType: " + mTokenType);
        if (mSignInListener != null) mSignInListener.onSignInSucceeded(account.getEmail(), account.getServerAuthCode(), account.getIdToken());
    }

    private void onSignInFailed(String what, Exception e) {
        // Any failure, silent or interactive, resets the token type to none.
        mTokenType = TOKEN_TYPE_NONE;
        // A null exception gives a null message, which reaches the listener unchanged.
        String msg = e != null ? e.getMessage() : null;
        if (Utile.isDebug()) Utile.LogWarn(TAG, what + ", failed: " + msg);
        if (mSignInListener != null) mSignInListener.onSignInFailed(msg);
    }

    private GoogleSignInClient getSignInClient() {
        // Games sign-in plus email, with both the server auth code and the id token requested for
        // mClientId.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(mClientId)
                .requestIdToken(mClientId);
        // With no account chosen, the account is left for the sign-in flow to pick.
        if (mAccountName != null) builder.setAccountName(mAccountName);
        return GoogleSignIn.getClient(mActivity, builder.build());
    }

    private GoogleSignInAccount getSignedInAccount(String what) {
        // Reads the last account recorded by the sign-in library rather than signing in again;
        // null means none is available.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account == null && Utile.isDebug()) Utile.LogWarn(TAG, what + ", not signed in");
        return account;
    }

    private static String getTokenType(GoogleSignInAccount account) {
        // An id token wins over an auth code: with both present the answer is idToken, with only
        // the code it is authCode, and empty strings count as missing.
        if (account.getIdToken() != null && !account.getIdToken().isEmpty()) return TOKEN_TYPE_ID_TOKEN;
        if (account.getServerAuthCode() != null && !account.getServerAuthCode().isEmpty()) return TOKEN_TYPE_AUTH_CODE;
        return TOKEN_TYPE_NONE;
    }
}
