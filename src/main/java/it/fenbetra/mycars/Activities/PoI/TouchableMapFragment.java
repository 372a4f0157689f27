/*
 * Extends the map fragment with a transparent layer over its view that calls touchListener on each
 * finger-down and finger-up, then lets the touch carry on to the map. The activity assigns
 * touchListener right after adding the fragment and uses it to stop the enclosing scroll view from
 * taking map drags.
 */
package it.fenbetra.mycars.Activities.PoI;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;

public final class TouchableMapFragment extends SupportMapFragment {

    public static TouchableMapFragment create() {
        return new TouchableMapFragment();
    }

    public interface MapTouchListener {
        void onTouch();
    }

    /**
     * Assigned by the activity in initMap right after the fragment transaction is committed,
     * before any touch can reach the overlay.
     */
    MapTouchListener touchListener;

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // transparent overlay that reports touches on the map
        TouchInterceptLayout touchLayout = new TouchInterceptLayout(getActivity());
        touchLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // The overlay is added last, so it sits above the map and sees touches first; when the map
        // fragment returns no view, nothing is added.
        if (view != null) {
            ((ViewGroup) view).addView(touchLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return view;
    }

    public final class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    touchListener.onTouch();
                    break;
            }

            // The empty overlay does not consume the event, so it returns false and the touch
            // reaches the map underneath.
            return super.dispatchTouchEvent(event);
        }
    }
}
