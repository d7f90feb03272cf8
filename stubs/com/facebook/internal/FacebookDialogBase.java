// Stand-in for the Facebook SDK (not served): a dialog shown by the Facebook app, started for a
// result. The result the host hands back decides as the user would: OK completes the dialog with
// what it shows (complete), anything else cancels it.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private final Activity activity;
    private final int requestCode;
    private final String action;
    /** The content shown and waiting for its result; null when none waits. */
    private CONTENT pending;

    protected FacebookDialogBase(Activity activity, int requestCode, String action) {
        FacebookSdk.getApplicationContext();
        this.activity = activity;
        this.requestCode = requestCode;
        this.action = action;
    }

    public final void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (pending == null) {
                    return false;
                }
                CONTENT content = pending;
                pending = null;
                if (resultCode == Activity.RESULT_OK) {
                    // The returned intent's extras are not read here; the SDK builds the result
                    // from them.
                    callback.onSuccess(complete(content));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public final void show(CONTENT content) {
        validate(content);
        pending = content;
        // This always targets the Facebook app, so without it installed startActivityForResult
        // throws ActivityNotFoundException; the SDK falls back to a web dialog.
        Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana");
        intent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request." + action);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Refuses content the dialog cannot show, with a FacebookException, as the SDK does. */
    protected void validate(CONTENT content) {
        if (content == null) {
            throw new FacebookException("Must provide non-null content to share");
        }
    }

    /** What the dialog gives when the user completes it. */
    protected abstract RESULT complete(CONTENT content);
}
