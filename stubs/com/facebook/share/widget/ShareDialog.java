// Stand-in for the Facebook SDK (not served): the Facebook app's share dialog, for a link or
// photos; the user completing it posts them.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, 0xface + 1, "FEED_DIALOG");
    }

    @Override
    protected Sharer.Result complete(ShareContent content) {
        return new Sharer.Result();
    }
}
