// Stand-in for the Facebook SDK's CallbackManager: there is no Facebook login service here. It hands the login
// result (request code 64206) to the callback that a LoginButton registered: success only when the result intent
// carries an "access_token" extra (as a test may send), else cancelled or an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 64206;

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {}

    public static final class Factory {

        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** The stand-in's own: LoginButton.registerCallback lands here. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) return false;
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null)
            loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
        else if (resultCode == Activity.RESULT_CANCELED)
            loginCallback.onCancel();
        else
            loginCallback.onError(new FacebookException("Facebook login failed"));
        return true;
    }
}
