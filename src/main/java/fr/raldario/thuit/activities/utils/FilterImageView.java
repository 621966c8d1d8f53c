/*
 * Shows an image with a draggable four-corner outline on top and reports whether the outline
 * passes a crossing-diagonals test. setImageBitmap records the bitmap size, and setPoints uses
 * that size to scale corner points from bitmap pixels to view coordinates, so the bitmap must be
 * set first. A press near a corner grabs it, moves drag it within the view bounds, and a release
 * lets it go. Each redraw tints the shape and tells the callback whether it can be cropped. The
 * cut and filter flags turn off the overlay.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fr.raldario.thuit.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class FilterImageView extends AppCompatImageView {

    /**
     * Corners in view coordinates, drawn in list order 0 to 3 as a closed path; drags change these
     * Point objects in place.
     */
    private List<Point> edgePoints;
    /**
     * Index of the corner being dragged, or -1 when none is held.
     */
    private int state = -1;
    private int widthBitmap;
    private int heightBitmap;
    /**
     * Offset from the finger to the grabbed corner, kept so the corner does not jump under the
     * finger: a corner at x 100 grabbed at x 90 gives 10, and a move to 150 puts it at 160.
     */
    private double xDif;
    private double yDif;
    /**
     * The radii and the stroke width stay 0 until their setters are called, so nothing shows
     * around the corners before that.
     */
    private float radiusSmallCircle;
    private float radiusCircle;
    private float strokeWidth;

    private boolean cut = false;

    private boolean filter = false;

    private FilterImageCallback mCallback;

    public FilterImageView(final Context context) {
        super(context);
    }

    public FilterImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas canvas){
        super.onDraw(canvas);
        // With no points, or in cut or filter mode, only the image is drawn.
        if(edgePoints == null || cut || filter){
            return;
        }
        final Paint paint = new Paint();
        // The test runs on every redraw, so the callback hears the result after each drag step.
        if(isCroppable(edgePoints)){
            paint.setColor(ResourcesCompat.getColor(getResources(), R.color.primary, null));
            if(mCallback != null){
                mCallback.croppable(true);
            }
        }
        else{ //color in red
            paint.setColor(Color.RED);
            if(mCallback != null){
                mCallback.croppable(false);
            }
        }
        paint.setAntiAlias(true);
        // setColor also replaces the alpha, so the translucency is set after the colour is chosen.
        paint.setAlpha(60);
        paint.setStyle(Paint.Style.FILL);
        final Path path = new Path();
        path.moveTo((float)edgePoints.get(0).x, (float)edgePoints.get(0).y);
        path.lineTo((float)edgePoints.get(1).x, (float)edgePoints.get(1).y);
        path.lineTo((float)edgePoints.get(2).x, (float)edgePoints.get(2).y);
        path.lineTo((float)edgePoints.get(3).x, (float)edgePoints.get(3).y);
        path.lineTo((float)edgePoints.get(0).x, (float)edgePoints.get(0).y);
        canvas.drawPath(path, paint);
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);
        // Filled dots mark the corners; white rings of the larger radius follow.
        canvas.drawCircle((float)edgePoints.get(0).x, (float)edgePoints.get(0).y, radiusSmallCircle, paint);
        canvas.drawCircle((float)edgePoints.get(1).x, (float)edgePoints.get(1).y, radiusSmallCircle, paint);
        canvas.drawCircle((float)edgePoints.get(2).x, (float)edgePoints.get(2).y, radiusSmallCircle, paint);
        canvas.drawCircle((float)edgePoints.get(3).x, (float)edgePoints.get(3).y, radiusSmallCircle, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float)edgePoints.get(0).x, (float)edgePoints.get(0).y, radiusCircle, paint);
        canvas.drawCircle((float)edgePoints.get(1).x, (float)edgePoints.get(1).y, radiusCircle, paint);
        canvas.drawCircle((float)edgePoints.get(2).x, (float)edgePoints.get(2).y, radiusCircle, paint);
        canvas.drawCircle((float)edgePoints.get(3).x, (float)edgePoints.get(3).y, radiusCircle, paint);
        // The grabbed corner gets a translucent white fill so the user sees which one moves.
        if(state != -1){
            paint.setAlpha(60);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float)edgePoints.get(state).x, (float)edgePoints.get(state).y, radiusCircle, paint);
        }

    }

    @Override
    public boolean onTouchEvent(final MotionEvent e){
        // In filter mode a touch first asks the callback to hide something; the touch is then
        // still handled below.
        if(filter){
            mCallback.undisplay();
        }
        if(cut || edgePoints == null){
            return super.onTouchEvent(e);
        }
        final float X = e.getX();
        final float Y = e.getY();
        // Touches outside the view are not used for dragging, but a release there still drops the
        // grab and clears the highlight.
        if(X < 0 || X > getWidth() || Y < 0 || Y > getHeight()){
            if(e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL){
                state = -1;
                invalidate();
            }
            return super.onTouchEvent(e);
        }
        // getAction keeps pointer index bits, so ACTION_POINTER_UP matches only for pointer index
        // 0; other pointer-up events fall to the default branch.
        switch(e.getAction()){
            case MotionEvent.ACTION_DOWN:
                // The hit area is a square of side 2*radiusCircle around each corner, and the
                // first match in order 0 to 3 wins. With no match the method returns false, so the
                // rest of the gesture is not delivered here.
                for(int i = 0; i <=  3; i++){
                    if(X >= edgePoints.get(i).x - radiusCircle && X <= edgePoints.get(i).x + radiusCircle && Y >= edgePoints.get(i).y - radiusCircle && Y <= edgePoints.get(i).y + radiusCircle){
                        state = i;
                        xDif = edgePoints.get(state).x - X;
                        yDif = edgePoints.get(state).y - Y;
                        invalidate();
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // A release with no corner held changes nothing.
                if(state < 0 || state > 3){
                    break;
                }
                state = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if(state < 0 || state > 3){
                    break;
                }
                // The corner follows the finger plus the grab offset and is then clamped to the
                // view: with width 400, X 390 and xDif 20 the corner stops at 400.
                edgePoints.get(state).x = X + xDif;
                edgePoints.get(state).y = Y + yDif;
                if(X + xDif < 0){
                    edgePoints.get(state).x = 0;
                }
                else if(X + xDif > getWidth()){
                    edgePoints.get(state).x = getWidth();
                }
                if(Y + yDif < 0){
                    edgePoints.get(state).y = 0;
                }
                else if (Y + yDif > getHeight()){
                    edgePoints.get(state).y = getHeight();
                }
                invalidate();
                break;
            default:
                return super.onTouchEvent(e);
        }
        return true;
    }

    /**
     * Returns the live list, which drags keep changing.
     */
    public List<Point> getEdgePoints() {
        return edgePoints;
    }

    /**
     * Corners run clockwise from top-left and cover the whole view. The view must be laid out
     * first; otherwise getWidth and getHeight are 0 and all four points sit at the origin.
     */
    public void setDefautPoints() {
        final List<Point> coord = new ArrayList<>(4);
        coord.add(new Point(0,0));
        coord.add(new Point(getWidth(),0));
        coord.add(new Point(getWidth(), getHeight()));
        coord.add(new Point(0,getHeight()));
        edgePoints = coord;
    }

    /**
     * Scales the caller's points in place and keeps that list, so the caller sees the change. For
     * example, x 500 in a 1000-wide bitmap on a 400-wide view becomes 200.
     */
    public void setPoints(final List<Point> edgePoints) {
        for(Point pt : edgePoints){
            pt.x = (pt.x/widthBitmap) * getWidth();
            pt.y = (pt.y/heightBitmap) * getHeight();
        }
        this.edgePoints = edgePoints;
    }

    @Override
    public void setImageBitmap(final Bitmap p){
        super.setImageBitmap(p);
        // The bitmap size is kept for setPoints.
        widthBitmap = p.getWidth();
        heightBitmap = p.getHeight();
    }

    /**
     * While true, nothing is drawn over the image and touches go to the default handling.
     */
    public void setCut(final boolean cut) {
        this.cut = cut;
    }

    public void setFilter(final boolean filter){
        this.filter = filter;
    }


    public FilterImageCallback getmCallback() {
        return mCallback;
    }

    public void setmCallback(final FilterImageCallback mCallback) {
        this.mCallback = mCallback;
    }

    // The quadrilateral is croppable when each diagonal separates the two other corners
    public static Boolean isCroppable(final List<Point> edgePoints) {
        // Slope and intercept of the lines through corners 0 and 2 and through corners 1 and 3;
        // each opposite pair must fall on different sides. For the square
        // (0,0),(10,0),(10,10),(0,10): p02=1, b02=0, p13=-1, b13=10. That gives l0=1, l2=0, l1=1,
        // l3=0, so it is croppable.
        final double p02 = (edgePoints.get(0).y - edgePoints.get(2).y) / (edgePoints.get(0).x - edgePoints.get(2).x);
        final double p13 = (edgePoints.get(1).y - edgePoints.get(3).y) / (edgePoints.get(1).x - edgePoints.get(3).x);
        final double b02 = edgePoints.get(0).y - edgePoints.get(0).x * p02;
        final double b13 = edgePoints.get(1).y - edgePoints.get(1).x * p13;
        final int l0 = edgePoints.get(0).y <= edgePoints.get(0).x * p13 + b13 ? 1 : 0; //line 1-3
        final int l2 = edgePoints.get(2).y <= edgePoints.get(2).x * p13 + b13 ? 1 : 0; //line 1-3
        final int l1 = edgePoints.get(1).y <= edgePoints.get(1).x * p02 + b02 ? 1 : 0; //line 0-2
        final int l3 = edgePoints.get(3).y <= edgePoints.get(3).x * p02 + b02 ? 1 : 0; //line 0-2
        return (l0 != l2 && l1 != l3);
    }

    public void setRadiusSmallCircle(final float radiusSmallCircle) {
        this.radiusSmallCircle = radiusSmallCircle;
    }

    public void setRadiusCircle(final float radiusCircle) {
        this.radiusCircle = radiusCircle;
    }

    public void setStrokeWidth(final float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * croppable gets the test result on each redraw; undisplay is called on touches in filter
     * mode.
     */
    public interface FilterImageCallback {
        void croppable(final Boolean croping);

        void undisplay();
    }

}
