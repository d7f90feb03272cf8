// Stand-in for the Facebook SDK (not served): a link to share, with its quote, title and
// description (the Facebook app shows them; nothing here reads them back).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    public static final class Builder {
        public Builder setContentUrl(Uri contentUrl) {
            // Every setter drops its value, unlike the SDK's, whose getters return them.
            return this;
        }

        public Builder setQuote(String quote) {
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
