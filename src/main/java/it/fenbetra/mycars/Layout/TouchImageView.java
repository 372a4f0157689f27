/*
 * Keeps its own matrix and zoom level: the first touch copies the fitted image matrix and switches
 * to MATRIX scaling, then each event goes to the scale detector before single-finger panning is
 * handled. Pinching zooms around the fingers' focus, and dragging moves the image only while zoom
 * is above 1.
 */
package it.fenbetra.mycars.Layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch-zoom (1x to 5x around the fingers) and drag to pan. The image starts
 * fitted to the view.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final PointF last = new PointF();
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new total zoom is clamped to 1..5 and divided by the old one to get the step
                // to apply; e.g. zoom 4 and a pinch factor 1.5 would give 6, clamped to 5, so the
                // step is 1.25.
                float factor = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Start from the fitted image the first time the user touches it
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                // last is updated on every move, even when not panning, so the next pan step
                // starts from the current finger position instead of jumping.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                last.set(event.getX(), event.getY());
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
