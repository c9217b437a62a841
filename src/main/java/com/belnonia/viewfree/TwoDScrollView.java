/*
 * Lets a touch drag pan a single oversized child in both axes at once. Measuring hands the child
 * an unspecified spec so it takes its full natural size, and scrollTo clamps every offset to the
 * range where the child still covers this view. Touch handling has two stages:
 * onInterceptTouchEvent records the down point and claims the gesture once movement passes the
 * touch slop, after which onTouchEvent scrolls by each move's delta. fullScroll only records the
 * wanted edges and asks for layout, and onLayout applies them once the child has a size.
 */
package com.belnonia.viewfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

// Scrolls its one child, which may be larger than itself both ways, horizontally and vertically at once.
public class TwoDScrollView extends FrameLayout
{
    private int     mTouchSlop;
    private float   mLastX;
    private float   mLastY;
    private boolean mDragging;
    private int     mVerticalEdge;
    private int     mHorizontalEdge;
    private boolean mEdgesPending;

    public TwoDScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void measureChildWithMargins(View child, int widthMeasureSpec, int widthUsed,
                                           int heightMeasureSpec, int heightUsed)
    {
        // Unspecified in both axes lets the child take its natural size, ignoring this view's
        // specs and the child's margins.
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unbounded, unbounded);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (mEdgesPending)
        {
            mEdgesPending = false;
            // Integer.MAX_VALUE is cut down by scrollTo to the far edge, e.g. a 960 wide child in
            // a 400 wide view ends at x = 560.
            scrollTo((mHorizontalEdge == FOCUS_RIGHT) ? Integer.MAX_VALUE : 0,
                     (mVerticalEdge == FOCUS_DOWN) ? Integer.MAX_VALUE : 0);
        }
    }

    // Scrolls to the named edges, FOCUS_UP or FOCUS_DOWN and FOCUS_LEFT or FOCUS_RIGHT, at the next
    // layout, so that it holds for a child that is not laid out yet.
    public void fullScroll(int verticalDirection, int horizontalDirection)
    {
        mVerticalEdge = verticalDirection;
        mHorizontalEdge = horizontalDirection;
        mEdgesPending = true;
        requestLayout();
    }

    @Override
    public void scrollTo(int x, int y)
    {
        if (getChildCount() > 0)
        {
            View child = getChildAt(0);
            // A child smaller than the view gives a negative upper bound, and the outer max turns
            // it into 0.
            x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
        }
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            mLastX = event.getX();
            mLastY = event.getY();
            mDragging = false;
        }
        else if ((event.getAction() == MotionEvent.ACTION_MOVE) && !mDragging)
        {
            // Once set, this stays true until the next ACTION_DOWN, so every later move of the
            // gesture goes to onTouchEvent.
            mDragging = (Math.abs(event.getX() - mLastX) > mTouchSlop) || (Math.abs(event.getY() - mLastY) > mTouchSlop);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int dx = (int)(mLastX - event.getX());
            int dy = (int)(mLastY - event.getY());
            scrollBy(dx, dy);
            // Only the whole pixels actually scrolled are subtracted, so a fractional remainder
            // carries into the next move: last x 200 and event x 150.4 give dx 49 and a new last x
            // of 151.
            mLastX -= dx;
            mLastY -= dy;
        }
        return true;
    }
}
