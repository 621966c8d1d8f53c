/*
 * Limits its measured height to maxHeight pixels, 150 by default, unless maxHeight is
 * WITHOUT_MAX_HEIGHT_VALUE. The capped size is passed down as an AT_MOST spec and also written
 * into the layout params.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class KeyboardScrollView extends ScrollView {

    /**
     * The value that turns the height limit off.
     */
    public static int WITHOUT_MAX_HEIGHT_VALUE = -1;

    private int maxHeight = 150;

    public KeyboardScrollView(final Context context) {
        super(context);
    }

    public KeyboardScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            // An offered height of 400 with the default limit becomes 150; 100 stays 100.
            if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && heightSpecSize > maxHeight) {
                heightSpecSize = maxHeight;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST);
            // This throws when there are no layout params yet. The catch hides the error, and
            // measuring still runs with whatever spec was set by then.
            getLayoutParams().height = heightSpecSize;
        } catch (final Exception e) {
        } finally {
            // Measuring always happens, even after a failure above, so the view is never left
            // without a measured size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(final int maxHeight) {
        this.maxHeight = maxHeight;
    }

}
