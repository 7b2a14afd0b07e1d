/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt): logging out
 * clears the current token.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        // Clears only the token; the SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
