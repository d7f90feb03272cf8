// Stand-in for the Facebook SDK (not served): the signed-in user's access token, set by login and
// cleared by logout.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;

    /**
     * The SDK's token also holds user, permissions and expiry.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
