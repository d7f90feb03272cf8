// Stand-in for the Facebook SDK (not served): login through the Facebook app's sign-in screen,
// started for a result. The result the host hands back decides as the user would: OK signs the one
// local test user in (com.facebook.internal.LocalGraph) with a new token, anything else cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.LocalGraph;
import com.facebook.internal.Validate;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static volatile LoginManager instance;

    /** The permissions of the login waiting for its result; null when none waits. */
    private Collection<String> pending;

    public static LoginManager getInstance() {
        Validate.sdkInitialized();
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pending = new ArrayList<>(permissions == null ? new ArrayList<String>() : permissions);
        Intent intent = new Intent();
        intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        intent.putExtra("client_id", FacebookSdk.getApplicationId());
        intent.putExtra("scope", TextUtils.join(",", pending));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            LocalGraph.signOut(token.getToken());
        }
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private boolean onActivityResult(int resultCode, FacebookCallback<LoginResult> callback) {
        if (pending == null) {
            return false;
        }
        pending = null;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return true;
        }
        String token = LocalGraph.signIn();
        String[] user = LocalGraph.user(token);
        AccessToken accessToken = new AccessToken(token);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(user[0], user[1]));
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
