/*
 * Bridges Unity scripts to a SocialGooglePlayHelper for Google sign-in, leaderboards and
 * achievements, and reports outcomes back through UnitySendMessage to a named game object. Init
 * may override the client id. InitSocialGooglePlay then builds the shared helper with the current
 * id and registers a sign-in listener, and every later call goes through that helper. All state is
 * static, so one helper and one receiving game object serve the whole process. Calls made before
 * InitSocialGooglePlay find no helper and, except ChooseAccount, return without sending any
 * message.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class SocialGooglePlay {

    /**
     * ChooseAccount sends these to Unity, the first when no helper exists yet and the second when
     * the chosen email is null or empty.
     */
    private static final String ERROR_UNINIT = "ERROR_UNINIT";
    private static final String ERROR_NO_ACCOUNT = "ERROR_NO_ACCOUNT";

    /**
     * Name of the Unity game object that receives every callback; while it is null or empty, each
     * callback is dropped without a message.
     */
    private static String mUnityGameObject = "";
    private static Context mContext;
    private static final String TAG = "SocialGooglePlay";
    /**
     * Client id handed to the helper at construction; only a non-empty clientId passed to Init
     * replaces it.
     */
    private static String mClientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static SocialGooglePlayHelper mSocialGooglePlayHelper = null;

    /**
     * Reads an optional clientId entry and keeps it only if it is non-empty, so a missing or empty
     * entry leaves the current id in place. The helper receives the id as a value when
     * InitSocialGooglePlay builds it, so calling Init afterwards does not change the id an
     * existing helper was given.
     */
    public static void Init(Map<String, Object> params) {
        if(params == null) {
            if(Utile.isDebug()) Utile.LogError(TAG+", Init, Error: parameters is null");
            return;
        }
        String clientId = "";
        if(params.containsKey("clientId")) clientId = params.get("clientId").toString();
        if(Utile.isDebug()) Utile.LogDebug(TAG+", Init, clientId: "+clientId);
        if(clientId != null && !clientId.isEmpty()) mClientId = clientId;
    }

    /**
     * Stores the activity and receiver name, then replaces any earlier helper with a new one built
     * from the current client id. Each listener callback sends OnSetTokenType first, so Unity gets
     * the token type before the success or failure message that follows it.
     */
    public static void InitSocialGooglePlay(Activity activity, String unity_object) {
        mContext = activity;
        mUnityGameObject = unity_object;
        mSocialGooglePlayHelper = new SocialGooglePlayHelper(activity, mClientId);
        mSocialGooglePlayHelper.setSignInListener(new SocialGooglePlayHelper.SignInListener() {
            @Override
            public void onSignInSilently() {
                if(null != mUnityGameObject && !mUnityGameObject.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnLightLoginSuccess", "");
                }
            }

            @Override
            public void onSignInSucceeded(String email, String authCode, String idToken) {
                if(null != mUnityGameObject && !mUnityGameObject.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetEmail", email);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetAccount", authCode);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetToken", idToken);
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInSucceeded", "");
                }
            }

            @Override
            public void onSignInFailed(String msg) {
                // A null message is replaced with fixed text so Unity always receives a non-null
                // string for OnSignInFailed.
                if(msg == null) msg = "Unkhown Error";
                if(null != mUnityGameObject && !mUnityGameObject.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSetTokenType", mSocialGooglePlayHelper.getTokenType());
                    UnityPlayer.UnitySendMessage(mUnityGameObject, "OnSignInFailed", msg);
                }
            }
        });
    }

    /**
     * Returns true only when the availability check reports SUCCESS; any other status code, or any
     * Throwable, gives false. It checks against the context stored by InitSocialGooglePlay.
     */
    public static boolean isGooglePlayServicesAvailable() {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int statusCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
            if(statusCode == ConnectionResult.SUCCESS)
                return true;
        } catch (Throwable e) {
            if(Utile.isDebug()) Utile.LogError(TAG+", isGooglePlayServicesAvailable, Throwable: "+e.toString());
        }
        return false;
    }

    /**
     * Answers through onChooseGooglePlayAccount: an empty message for a non-empty email,
     * ERROR_NO_ACCOUNT for a null or empty email, USER CANCEL on cancel, and ERROR_UNINIT when no
     * helper exists.
     */
    public static void ChooseAccount() {
        if(mSocialGooglePlayHelper != null) {
            SocialGooglePlayHelper.ChooseAccountCallback callback = new SocialGooglePlayHelper.ChooseAccountCallback() {
                @Override
                public void onChoose(String email) {
                    boolean success = email != null && !email.isEmpty();
                    _onChooseAccountCallback(success, (success ? "" : ERROR_NO_ACCOUNT));
                }
                @Override
                public void onCancel() {
                    _onChooseAccountCallback(false, "USER CANCEL");
                }
            };
            mSocialGooglePlayHelper.chooseAccount(callback);
        } else {
            _onChooseAccountCallback(false, ERROR_UNINIT);
        }
    }

    /**
     * This wrapper and the ones below do nothing when no helper exists, and no message goes to
     * Unity in that case.
     */
    public static void LoginWithoutToken() {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.signInSilently();
        }
    }

    public static void Login() {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.signIn();
        }
    }

    public static void Logout() {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.signOut();
        }
    }

    public static void RevokeAccess() {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.revokeAccess();
        }
    }

    public static void SubmitScore(String leaderboardID, String score) {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.submitScore(leaderboardID, score);
        }
    }

    public static void ShowLeaderboard(String leaderboardID) {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.showLeaderboard(leaderboardID);
        }
    }

    public static void UnlockAchievement(String achieveID) {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.unlockAchievement(achieveID);
        }
    }

    public static void ShowAchievements() {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.showAchievements();
        }
    }

    /**
     * The helper only sees the activity results that are passed in here.
     */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if(mSocialGooglePlayHelper != null) {
            mSocialGooglePlayHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A failure with a null or empty message gets a descriptive text instead, so only success
     * sends an empty string. Example: success=false with "" sends the TAG-prefixed undefined-error
     * text.
     */
    private static void _onChooseAccountCallback(boolean success, String errorMessage) {
        if(!success && (errorMessage == null || errorMessage.isEmpty()))
            errorMessage = new String(TAG+", onChooseAccountCallback, error: undefined error");

        if(Utile.isDebug()) Utile.LogDebug(TAG, "onChooseAccountCallback, success: "+success+", errorMsg: "+errorMessage);
        if(null != mUnityGameObject && !mUnityGameObject.isEmpty())
            UnityPlayer.UnitySendMessage(mUnityGameObject, "onChooseGooglePlayAccount", errorMessage);
    }

}
