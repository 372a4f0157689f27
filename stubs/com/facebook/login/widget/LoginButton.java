// Stand-in for the Facebook SDK's LoginButton: a plain button. A click runs the app's own listener, then the login,
// which with no Facebook service here comes back cancelled through the registered CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private OnClickListener externalListener;
    private CallbackManager callbackManager;
    private List<String> readPermissions;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Facebook");
        super.setOnClickListener(v -> {
            if (externalListener != null) externalListener.onClick(v);
            if (callbackManager != null)
                callbackManager.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerLoginCallback(callback);
    }
}
