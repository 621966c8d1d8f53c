/*
 * Tracks whether the soft keyboard is shown using only layout and key events. A measure pass with
 * a smaller height than the current one counts as the keyboard opening, and a back key while it is
 * open counts as closing. The listener is called without a null check, so it must be set before
 * the first measure or back key.
 */
package fr.raldario.thuit.activities.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class KeyboardListenerRelativeLayout extends RelativeLayout {

    private boolean isKeyboardShown;
    private SoftKeyboardVisibilityChangeListener listener;

    public KeyboardListenerRelativeLayout(final Context context) {
        super(context);
    }

    public KeyboardListenerRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public KeyboardListenerRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        // The back key is seen here before the input method handles it, and the event is still
        // passed on so the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isKeyboardShown) {
            isKeyboardShown = false;
            listener.onSoftKeyboardHide();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // This holds the offered height in pixels, not a spec. A drop from 800 to 500 reports the
        // keyboard as shown, but only once until a back key resets the flag.
        final int newHeightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec);
        if (getHeight() > newHeightMeasureSpec) {
            if (!isKeyboardShown) {
                isKeyboardShown = true;
                listener.onSoftKeyboardShow();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(final SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    public interface SoftKeyboardVisibilityChangeListener {

        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
