/*
 * Lets the user drag a cover view sideways to uncover a view on its right and, optionally, one on
 * its left, then snaps the cover to an end on release. Drag bounds are worked out on each layout
 * of the cover, so they stay at zero until the first layout. Touch moves are clamped to those
 * bounds, and releases animate the cover. Every position change, whether from dragging or
 * animation, goes through setX, which rescales and fades the revealed views by how much of each is
 * uncovered. The constructors register only the layout listener; the caller must attach it as a
 * touch listener.
 */
package uk.co.galnorio.thermaq;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

public class SwipeRevealer implements View.OnTouchListener, View.OnLayoutChangeListener, ValueAnimator.AnimatorUpdateListener {

    private static final String TAG = SwipeRevealer.class.getSimpleName();
    private final View vCover;
    private final View vLeft;
    private final View vRight;
    private float mStartTouchX;
    private float mStartX;
    private float mMinX;
    private float mMaxX;
    private ValueAnimator mValueAnimator;

    SwipeRevealer(View cover, View revealRight) {
        this(cover, revealRight, null);
    }

    SwipeRevealer(View cover, View revealRight, View revealLeft) {
        vCover = cover;
        vLeft = revealLeft;
        vRight = revealRight;
        vCover.addOnLayoutChangeListener(this);
        mValueAnimator = ValueAnimator.ofFloat(0, 1);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The leftmost bound puts the cover's right edge at the right view's left edge: with the
        // right view's left at 800 and a cover 1000 wide, mMinX is -200. With no right view the
        // cover cannot move left of its layout position.
        mMinX = (vRight == null) ? left : vRight.getLeft() - (right - left);
        // The rightmost bound puts the cover's left edge at the left view's right edge, or keeps
        // it at its layout position if there is no left view.
        mMaxX = (vLeft == null) ? left : vLeft.getRight();
        setTransitionals();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        float x;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                mStartTouchX = event.getX();
                mStartX = vCover.getX();
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                {
                    // snap to whichever side the cover was moving towards, once past a small threshold
                    float centeredX = vCover.getLeft();
                    // The layout left is the resting position, so minX and maxX are the two ends
                    // of the half the cover is in now. Only 15 pixels of travel from the rest edge
                    // in the drag direction commits the snap. For example, with mMinX -200, a drag
                    // left from 0 to -20 gives a snap point of -15, so the cover goes to -200;
                    // stopping at -10 sends it back to 0.
                    float X = vCover.getX();
                    float minX = (X < centeredX) ? mMinX : centeredX;
                    float maxX = (X > centeredX) ? mMaxX : centeredX;
                    float snapPoint = (X < mStartX) ? maxX - 15 : minX + 15;
                    X = (X < snapPoint) ? minX : maxX;
                    mValueAnimator.setFloatValues(vCover.getX(), X);
                    mValueAnimator.addUpdateListener(this);
                    mValueAnimator.setDuration(50);
                    mValueAnimator.start();
                    ret = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The new position is the current cover position plus the finger's offset from the
                // down point, clamped to the layout bounds.
                if (event.getX() != mStartTouchX) {
                    x = vCover.getX() + event.getX() - mStartTouchX;
                    if (x < mMinX) {
                        x = mMinX;
                    } else if (x > mMaxX) {
                        x = mMaxX;
                    }
                    if (x != vCover.getX()) {
                        // Skipping an unchanged position avoids recomputing the revealed views'
                        // look for nothing.
                        setX(x);
                    }
                }
                ret = true;
                break;
            default:
        }
        return ret;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float X = (float) valueAnimator.getAnimatedValue();
        setX(X);
    }

    private void setX(float x) {
        vCover.setX(x);
        setTransitionals();
    }

    /**
     * Runs after every layout and position change.
     */
    protected void setTransitionals() {
        setViewVisualAttributes();
    }

    private void setViewVisualAttributes() {
        setViewVisualAttributes(vRight);
        setViewVisualAttributes(vLeft);
    }

    private void setViewVisualAttributes(View view) {
        if (view != null) {
            float factor = computeViewVisibility(view);
            // A factor of 0 (fully covered) gives alpha 0.3 and scale 0.9; a factor of 1 (fully
            // uncovered) gives alpha 1 and scale 1.
            view.setAlpha(0.3f + 0.7f * factor);
            float scaleFactor = 0.9f + 0.1f * factor;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }

    private float computeViewVisibility(View view) {
        // Adds the part of the view left of the cover's left edge to the part right of the cover's
        // right edge, as a fraction of the view's width. With the right view spanning 800 to 1000
        // and a 1000-wide cover at -100, 100 of 200 pixels show, so the factor is 0.5.
        float leftVisible = Math.max(0, vCover.getX() - view.getLeft());
        float rightVisible = Math.max(0, view.getRight() - (vCover.getX() + vCover.getWidth()));
        float visibility = (leftVisible + rightVisible) / view.getWidth();
        return visibility;
    }
}
