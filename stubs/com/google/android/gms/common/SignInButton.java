// Stand-in for play-services-base SignInButton: a frame holding one plain button that reports its clicks as the frame's.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout {

    private final Button button;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        // This is a fixed English label, unlike the real button's styled and localized text.
        button.setText("Sign in");
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
