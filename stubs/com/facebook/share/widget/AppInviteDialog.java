// Stand-in for the Facebook SDK (not served): the app invite dialog; the user completing it sends
// the invites.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    /**
     * Has no getData, unlike the Facebook SDK's Result.
     */
    public static final class Result {
    }

    public AppInviteDialog(Activity activity) {
        super(activity, 0xface + 7, "APPINVITES_DIALOG");
    }

    @Override
    protected Result complete(AppInviteContent content) {
        return new Result();
    }
}
