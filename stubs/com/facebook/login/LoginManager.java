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
import com.facebook.internal.LocalGraph;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static volatile LoginManager instance;

    /** Whether a login waits for its result. */
    private boolean pending;

    public static synchronized LoginManager getInstance() {
        FacebookSdk.getApplicationContext();
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (!pending) {
                    return false;
                }
                pending = false;
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return true;
                }
                String token = LocalGraph.signIn();
                String[] user = LocalGraph.user(token);
                AccessToken.setCurrentAccessToken(new AccessToken(token));
                Profile.setCurrentProfile(new Profile(user[0], user[1]));
                callback.onSuccess(new LoginResult());
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pending = true;
        // This always targets the Facebook app's sign-in screen, so without it installed
        // startActivityForResult throws ActivityNotFoundException; the SDK falls back to a browser
        // login.
        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        intent.putExtra("client_id", FacebookSdk.getApplicationId());
        // Publish permissions are passed on here; the SDK refuses them for a read login with a
        // FacebookException.
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            LocalGraph.signOut(token.getToken());
        }
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
