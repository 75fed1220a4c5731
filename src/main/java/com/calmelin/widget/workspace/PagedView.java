/*
 * Turns horizontal drags on a row of full-size pages into scrolling. On release it snaps with a
 * Scroller to a page chosen by fling speed or drag distance. onInterceptTouchEvent takes a drag
 * away from the children once it passes the touch slop, and onTouchEvent scrolls with the finger
 * and picks the target page. computeScroll steps the animation each frame and fires
 * onPageEndMoving once it finishes. mCurrentPage changes when a snap starts, not when it ends.
 * Subclasses extend the pager through the empty hooks.
 */
package com.calmelin.widget.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: every child is one page as large as this view, laid side by side with
 * getPageSpacing() between them. A swipe snaps to the next or previous page; onPageBeginMoving
 * and onPageEndMoving(moveDir) bracket each move, moveDir being 1 to the right (next page), -1 to
 * the left and 0 back to the same page.
 */
public class PagedView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
    protected int mCurrentPage;
    private int mPageSpacing;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private boolean mMoving;
    /**
     * Set from the sign of the page change when a snap starts, and kept so that computeScroll or
     * an interrupted snap can report it.
     */
    private byte mMoveDir;

    public PagedView(Context context) {
        this(context, null, 0);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // Four times the system minimum, so only a fast flick turns a page on speed alone.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        setOnHierarchyChangeListener(this);
    }

    public int getPageSpacing() {
        return mPageSpacing;
    }

    protected int getScaledMeasuredWidth(View child) {
        // Rounded to the nearest pixel: 1080 wide at scale 0.5 gives 540.
        return child == null ? 0 : (int) (child.getMeasuredWidth() * child.getScaleX() + 0.5f);
    }

    /**
     * Returns the listener for taps on a page indicator; null here.
     */
    protected OnClickListener getPageIndicatorClickListener() {
        return null;
    }

    private int getScrollForPage(int page) {
        // For width 1080 and spacing 20, page 2 starts at scrollX 2200. Only the unscaled width is
        // used here.
        return page * (getMeasuredWidth() + mPageSpacing);
    }

    /**
     * Jumps to page without animation and without the move callbacks.
     */
    public void setCurrentPage(int page) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // With no children, min gives -1 and max lifts it to 0.
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        scrollTo(getScrollForPage(mCurrentPage), 0);
        invalidate();
    }

    protected void snapToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        // Computed before mCurrentPage changes. Going from page 2 to 3 gives 1; a target past
        // either end is clamped back to the current page and gives 0.
        mMoveDir = (byte) Integer.signum(page - mCurrentPage);
        mCurrentPage = page;
        int delta = getScrollForPage(page) - getScrollX();
        // The duration grows with distance up to a cap: 300 px takes 500 ms, and a full 1080 px
        // page takes 600 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(600, Math.abs(delta) + 200));
        mMoving = true;
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            // Keeps frames coming until the Scroller reports done; each frame calls computeScroll
            // again.
            postInvalidate();
        } else if (mMoving) {
            // Cleared before the callback so the end fires only once per snap.
            mMoving = false;
            onPageEndMoving(mMoveDir);
        }
    }

    protected void onPageBeginMoving() {
    }

    protected void onPageEndMoving(byte moveDir) {
    }

    protected void onLayoutFinished() {
    }

    public void onChildViewAdded(View parent, View child) {
    }

    public void onChildViewRemoved(View parent, View child) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every page is forced to exactly this view's size, whatever its own layout params ask
            // for.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            // Pages with width 1080, scale 1 and spacing 20 land at 0, 1100 and 2200.
            left += getScaledMeasuredWidth(child) + mPageSpacing;
        }
        onLayoutFinished();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A DOWN during a running snap is intercepted at once, so a finger can catch a
                // moving page without passing the slop.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    // Scrolling restarts from the point where the slop was passed, so the page
                    // does not jump by the slop distance.
                    mLastX = ev.getX();
                    onPageBeginMoving();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created lazily on the first event and recycled on UP or CANCEL, so each gesture starts
        // with a fresh tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    // the stopped snap ends here, with its direction; the drag that catches the page
                    // is a move of its own
                    mMoving = false;
                    onPageEndMoving(mMoveDir);
                    onPageBeginMoving();
                }
                mDownX = mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    onPageBeginMoving();
                }
                if (mDragging) {
                    // A finger moving left by 30 px scrolls right by 30 px, towards later pages.
                    scrollBy((int) (mLastX - ev.getX()), 0);
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int page = mCurrentPage;
                // A CANCEL never turns the page; if a drag was under way, it only snaps back to
                // mCurrentPage.
                if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    float dx = ev.getX() - mDownX;
                    // a fast fling or a drag past half a page turns the page
                    if (velocity < -mMinFlingVelocity || dx < -getMeasuredWidth() / 2) {
                        // With width 1080, a slow drag of 600 px to the left passes -540 and still
                        // goes to the next page.
                        page++;
                    } else if (velocity > mMinFlingVelocity || dx > getMeasuredWidth() / 2) {
                        page--;
                    }
                }
                if (mDragging) {
                    snapToPage(page);
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }
}
