/*
 * CoordinatorLayout behaviour for the floating action button: it joins only vertical nested
 * scrolls, and only while hideOnScroll is true, then hides the button when content scrolls down
 * and shows it again when content scrolls up.
 */
package it.fenbetra.mycars.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Hides the FAB while the content scrolls down and shows it again on scroll up, when hideOnScroll
 * is set.
 */
public class FABScrollBehavior extends FloatingActionButton.Behavior {

    public boolean hideOnScroll = true;

    public FABScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Returning false declines the nested scroll, so onNestedScroll is not called for it;
        // hideOnScroll is read at the start of each scroll.
        return hideOnScroll && axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // dyConsumed is positive while the content moves toward its end; the visibility checks
        // stop repeated scroll events from restarting an animation that has already run.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE)
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    // INVISIBLE rather than GONE, so the coordinator keeps sending scroll events
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE)
            child.show();
    }
}
