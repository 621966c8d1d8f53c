/*
 * Draws the image through a single matrix. fit() resets it to the whole image centred in the view,
 * with zoom 1, whenever the drawable or the view size changes. A pinch scales the matrix around
 * the fingers' focus point and a drag translates it, and after either one keepInside() moves the
 * image back against the view's edges. mZoom holds the scale relative to the fitted image, kept
 * between 1 and MAX_ZOOM.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image plein écran que l'on agrandit en pinçant et que l'on déplace du doigt une fois agrandie.
 * Un simple appui est transmis à l'OnClickListener de la vue.
 */
public class TouchImageView2 extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Changed in place by each gesture and then applied again with setImageMatrix.
     */
    private final Matrix mMatrix = new Matrix();

    /**
     * Zoom courant, 1 pour l'image ajustée à la vue.
     */
    private float mZoom = 1f;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView2(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp acts on the total zoom, and the matrix then gets only the step that
                // remains. Example: mZoom 3.5 and a scale factor of 1.5 give 5.25, clamped to 4,
                // so factor = 4 / 3.5 ≈ 1.14.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector's distances are the previous position minus the new one, so they
                // are negated to make the image follow the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInside();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The tap is confirmed only once it cannot be the start of a double tap.
                return performClick();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /**
     * Centre l'image entière dans la vue et remet le zoom à 1.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0, and a drawable without an intrinsic size reports -1, so
        // there is nothing to map; onSizeChanged calls fit() again later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        mZoom = 1f;
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    /**
     * Empêche l'image de quitter la vue : plus petite que la vue sur un axe, elle y est centrée ;
     * plus grande, ses bords ne laissent pas de vide.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        // The image's current on-screen bounds are used to compute the correction on each axis.
        mMatrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    /**
     * Example with size 1000: bounds 200 to 800 are narrower than the view and shift by 200 − 200
     * = 0, staying centred; bounds 50 to 1550 shift by −50; bounds −700 to 800 shift by 200,
     * bringing the right edge to 1000.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
