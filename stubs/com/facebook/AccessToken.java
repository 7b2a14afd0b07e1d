/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt): no one is signed
 * in unless a token is set.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Kept in memory only; the SDK also saves it to storage.
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
