// Stand-in for the Facebook SDK (not served): what a share or message dialog gives.
package com.facebook.share;

public interface Sharer {
    /**
     * Empty here; the SDK's Result gives the post id through getPostId.
     */
    final class Result {
    }
}
