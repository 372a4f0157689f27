/*
 * Places the drawable with its own matrix each time the frame is set, scaling it to cover the view
 * and shifting it so the focus point sits as near the centre as the image edges allow.
 */
package it.fenbetra.mycars.Layout;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that scales its image to fill the view and crops it around a focus point (fractions
 * of the image width and height).
 */
public class CropImageView extends AppCompatImageView {

    public float focusX = 0.5f;
    public float focusY = 0.5f;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            int w = r - l, h = b - t, dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            // The larger ratio makes both sides at least fill the view; e.g. a 100x100 view and a
            // 200x100 image give scale 1.
            float scale = Math.max((float) w / dw, (float) h / dh);
            // Centres the focus point, then clamps between w - dw*scale and 0 so no empty strip
            // shows; in the example with focusX 0.5, 50 - 100 = -50, which lies within -100..0, so
            // dx = -50.
            float dx = Math.min(0, Math.max(w - dw * scale, w / 2f - focusX * dw * scale));
            float dy = Math.min(0, Math.max(h - dh * scale, h / 2f - focusY * dh * scale));
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate(dx, dy);
            setImageMatrix(m);
        }
        return changed;
    }
}
