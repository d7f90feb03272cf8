// Stand-in for the Facebook SDK (not served): the Facebook app's share dialog, for a link or
// photos; the user completing it posts them.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
    }

    @Override
    protected void validate(ShareContent content) {
        super.validate(content);
        validatePhotos(content);
    }

    /** The SDK's check of photo content, shared with MessageDialog. */
    static void validatePhotos(ShareContent content) {
        if (content instanceof SharePhotoContent) {
            if (((SharePhotoContent) content).getPhotos().isEmpty()) {
                throw new FacebookException("Must specify at least one Photo in SharePhotoContent.");
            }
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null) {
                    throw new FacebookException("SharePhoto does not have a Bitmap or ImageUrl specified");
                }
            }
        }
    }

    @Override
    protected String getAction() {
        return "com.facebook.platform.action.request.FEED_DIALOG";
    }

    @Override
    protected Sharer.Result complete(ShareContent content) {
        return new Sharer.Result();
    }
}
