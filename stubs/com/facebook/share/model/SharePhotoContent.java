// Stand-in for the Facebook SDK (not served): photos to share.
package com.facebook.share.model;

/**
 * Keeps no photos, unlike the Facebook SDK's SharePhotoContent.
 */
public final class SharePhotoContent extends ShareContent {
    public static final class Builder {
        public Builder addPhoto(SharePhoto photo) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
