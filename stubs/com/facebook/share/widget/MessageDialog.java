// Stand-in for the Facebook SDK (not served): Messenger's dialog, sending a link or photos as a
// private message; the user completing it sends them.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public MessageDialog(Activity activity) {
        super(activity, 0xface + 2, "MESSAGE_DIALOG");
    }

    @Override
    protected Sharer.Result complete(ShareContent content) {
        return new Sharer.Result();
    }
}
