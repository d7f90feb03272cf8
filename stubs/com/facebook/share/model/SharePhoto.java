// Stand-in for the Facebook SDK (not served): a photo to share, with its caption (the Facebook app
// shows them; nothing here reads them back).
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Keeps neither bitmap nor caption, unlike the Facebook SDK's SharePhoto.
 */
public final class SharePhoto {
    public static final class Builder {
        public Builder setBitmap(Bitmap bitmap) {
            return this;
        }

        public Builder setCaption(String caption) {
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto();
        }
    }
}
