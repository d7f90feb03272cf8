// Stand-in for the Facebook SDK (not served): an app invite: the app link, its preview image and
// an optional promotion text and code (the Facebook app shows them; nothing here reads them back).
package com.facebook.share.model;

public final class AppInviteContent {
    public static final class Builder {
        public Builder setApplinkUrl(String applinkUrl) {
            // Each setter drops its value; the SDK's builder keeps it for the dialog.
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            return this;
        }

        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
