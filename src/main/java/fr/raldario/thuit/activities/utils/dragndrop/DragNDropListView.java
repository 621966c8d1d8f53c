package fr.raldario.thuit.activities.utils.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows can be reordered by dragging a floating image of the row. The adapter must
 * implement DragNDropAdapter, also when it is wrapped for headers or footers.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        /**
         * Appelé lorsqu'un élément est déposé.
         *
         * @param parent        la vue parente.
         * @param view          la vue qu'on a déposée.
         * @param startPosition la position de départ.
         * @param endPosition   la position qu'on doit avoir.
         * @param id            l'id de la vue déposée.
         */
        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);

        /**
         * Appelé lorsqu'un élément commence à glisser.
         */
        void onItemDrag(DragNDropListView parent, View view, int position, long id);
    }

    WindowManager         mWm;

    OnItemDragNDropListener mDragNDropListener;
    ImageView mDragView;

    int                     mStartPosition = INVALID_POSITION;
    int                     mDragPointOffset;                       // Utilisé pour adjuster la position du drag

    boolean                 mDragMode;
    int                     mDragHandler = 0;                       // La vue à utiliser pour le drag'n'drop

    private boolean isDraggingEnabled = true;

    public DragNDropListView(Context context) {
        super(context);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // "window" is the value of Context.WINDOW_SERVICE.
        mWm = (WindowManager) getContext().getSystemService("window");
    }

    /**
     * Indiquer au système que cette liste accepte le dragndrop.
     *
     * @param listener l'objet écoutant le drag'n'drop
     */
    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        mDragNDropListener = listener;
    }

    /**
     * Renseigner l'adaptateur de la liste
     *
     * @param adapter l'adaptateur
     */
    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        mDragHandler = adapter.getDragHandler();
        setAdapter(adapter);
    }

    /**
     * Savoir si l'événement est un drag
     *
     * @param ev l'événement de mouvement à tester
     * @return {@code true} si c'est un drag, {@code false} sinon.
     */
    public boolean isDrag(MotionEvent ev) {
        if (mDragMode) {
            return true;
        }

        // A handler id of 0 disables dragging entirely.
        if (mDragHandler == 0)   // Pas de drag avec un handler à 0.
        {
            return false;
        }

        // Si le handler est une autre vue, on teste si le point est sur lui.
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        int position = pointToPosition(x, y);

        if (position == INVALID_POSITION) {
            return false;
        }

        // pointToPosition gives an adapter position, while child views are indexed from the first
        // visible one.
        View item = getChildAt(position - getFirstVisiblePosition());
        View dragHandler = item.findViewById(mDragHandler);
        if (dragHandler == null) {
            return false;
        }

        int top = item.getTop() + dragHandler.getTop();
        int bottom = top + dragHandler.getHeight();
        int left = item.getLeft() + dragHandler.getLeft();
        int right = left + dragHandler.getWidth();

        // Bounds are inclusive and in list coordinates: the row offset plus the handle offset
        // inside the row.
        if ((left > x) || (x > right)) {
            return false;
        }

        if ((top > y) || (y > bottom)) {
            return false;
        }

        return true;
    }

    /**
     * @return {@code true} si l'utilisateur est en train de mettre à jour les données.
     */
    public boolean isDragging() {
        return mDragMode;
    }

    /**
     * @return la vue actuellement utilisée pour le drag.
     */
    public View getDragView() {
        return mDragView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Drag mode starts only on a press that lands on the handle. Once set, isDrag returns true
        // until mDragMode is cleared below.
        if (action == MotionEvent.ACTION_DOWN && isDraggingEnabled && isDrag(ev)) {
            mDragMode = true;
        }

        if (!mDragMode || !isDraggingEnabled) {
            return super.onTouchEvent(ev);
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mStartPosition = pointToPosition(x, y);
            if (mStartPosition != INVALID_POSITION) {
                int mItemPosition = mStartPosition - getFirstVisiblePosition();
                // The offset combines the touch point inside the row with the gap between view and
                // screen coordinates, so y minus the offset is the row's top on screen. Example: y
                // 120, row top 100 and raw y 420 give an offset of 20 - 300 = -280, and the image
                // is placed at 400.
                mDragPointOffset = y - getChildAt(mItemPosition).getTop();
                mDragPointOffset -= ((int) ev.getRawY()) - y;
                startDrag(mItemPosition, y);
                // x is fixed at 0 so the image only moves vertically.
                drag(0, y);// replace 0 with x if desired
            }
            break;
        case MotionEvent.ACTION_MOVE:
            drag(0, y);// replace 0 with x if desired
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        // Any other action also ends the drag, so a cancelled gesture does not leave drag mode on.
        default:
            mDragMode = false;
            if (mStartPosition != INVALID_POSITION) {
                int endPosition = pointToPosition(x, y);
                // A release on a header, below the last data row, on a footer, or outside any row
                // gives -1. stopDrag then skips the drop callbacks but still removes the image.
                if (endPosition > getCount() - getFooterViewsCount() - 1
                        || endPosition < getHeaderViewsCount()) {
                    endPosition = INVALID_POSITION;
                }
                int mItemPosition = mStartPosition - getFirstVisiblePosition();
                stopDrag(mItemPosition, endPosition);
            }
            break;

        }
        return true;
    }

    // Create a floating copy of the dragged view
    private void startDrag(int savedViewPosition, int touchY) {
        View item = getChildAt(savedViewPosition);
        if (item == null) {
            return;
        }

        long id = getItemIdAtPosition(mStartPosition);

        if (mDragNDropListener != null) {
            mDragNDropListener.onItemDrag(this, item, mStartPosition, id);
        }

        ListAdapter adpt = getAdapter();
        DragNDropAdapter adapter;
        // ListView wraps the adapter when headers or footers exist, and the drag callbacks go to
        // the adapter underneath.
        if (adpt instanceof WrapperListAdapter) {
            adapter = (DragNDropAdapter) ((WrapperListAdapter) adpt).getWrappedAdapter();
        } else {
            adapter = (DragNDropAdapter) adpt;
        }
        // Here the listener is told before the adapter. On drop the adapter reorders first, so the
        // listener sees the new order.
        adapter.onItemDrag(this, item, mStartPosition - getHeaderViewsCount(), id);

        item.setDrawingCacheEnabled(true);

        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.gravity = Gravity.TOP;
        param.x = 0;
        param.y = touchY - mDragPointOffset;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        param.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE lets touches pass through the image to this list, which keeps driving the
        // drag. LAYOUT_IN_SCREEN makes y screen-based, matching the offset computed with the raw
        // y.
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        param.format = PixelFormat.TRANSLUCENT;
        param.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);

        mWm.addView(v, param);

        mDragView = v;

        // The row is hidden, leaving a gap while its copy floats.
        item.setVisibility(View.INVISIBLE);
        item.invalidate();          // Affichage pour le glissement de l'ombre
    }

    // Destroy drag image and insert dragged view
    private void stopDrag(int modifiedViewPosition, int endPosition) {
        // When startDrag returned early, no image exists and nothing is cleaned up.
        if (mDragView == null) {
            return;
        }

        View item = getChildAt(modifiedViewPosition);
        if (endPosition != -1) {
            long id = getItemIdAtPosition(mStartPosition);

            ListAdapter adapter = getAdapter();
            DragNDropAdapter dragAdapter;
            if (adapter instanceof WrapperListAdapter) {
                dragAdapter = (DragNDropAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
            } else {
                dragAdapter = (DragNDropAdapter) adapter;
            }
            dragAdapter.onItemDrop(this, item, mStartPosition - getHeaderViewsCount(),
                    endPosition - getHeaderViewsCount(), id);

            if (mDragNDropListener != null) {
                mDragNDropListener.onItemDrop(this, item, mStartPosition, endPosition, id);
            }
        }

        mDragView.setVisibility(GONE);
        mWm.removeView(mDragView);
        mDragView.setImageDrawable(null);
        mDragView = null;
        item.setDrawingCacheEnabled(false);
        item.destroyDrawingCache();
        item.setVisibility(View.VISIBLE);
        mStartPosition = INVALID_POSITION;
        // Rows are redrawn so the adapter's new order shows.
        invalidateViews();
    }

    // Move the drag image
    private void drag(int x, int y) {
        if (mDragView == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
        layoutParams.x = x;
        layoutParams.y = y - mDragPointOffset;
        mWm.updateViewLayout(mDragView, layoutParams);
    }

    @Override
    public int computeVerticalScrollExtent() {
        // These overrides widen the protected ListView methods to public.
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void setDraggingEnabled(boolean enable) {
        // When false, touches go to the normal ListView handling.
        isDraggingEnabled = enable;
    }
}
