/*
 * Paged container that keeps one CellLayout per page, keyed by page index, with a page count that
 * bounds getScreen lookups. initViewPage grows or shrinks the page set to a requested count and
 * clears every page. Content then arrives per page through addViewToPage or updatePageView, or
 * during swipes: onPageEndMoving asks the delegate for the next page's items in the direction of
 * travel and clears the page two steps behind. setCurPage stores a scroll offset that
 * onLayoutFinished applies once. Touches and finished page changes go to the delegate, which must
 * be set before initViewPage for new pages to get the touch listener.
 */
package com.calmelin.widget.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.calmelin.widget.IconInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class PageWorkspace extends PagedView
        implements android.view.View.OnTouchListener, android.view.ViewGroup.OnHierarchyChangeListener {

    private String TAG = "Workspace";
    private boolean DEBUG = true;

    /**
     * Page layouts keyed by page index.
     */
    private HashMap<Integer, CellLayout> mWorkspaceScreens = new HashMap<Integer, CellLayout>();
    /**
     * Number of pages in use. getScreen and getCurScreen treat an index at or above it as absent,
     * even if the map still holds a layout there.
     */
    private int mMaxWorkspaceScreenNum = 0;
    /**
     * One-shot request set by setCurPage and consumed by onLayoutFinished. mOffset holds the
     * horizontal scroll position in pixels that it applies.
     */
    private boolean mSetSnapToOffset = false;
    private int mOffset;
    /**
     * Supplies page items and receives touches and page changes. It is null until setDelegate is
     * called.
     */
    private WorkspaceDelegate delegate;

    public PageWorkspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageWorkspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageWorkspace(Context context) {
        super(context);
    }

    /**
     * Looks the page up in the map directly, without the page-count bound, and does nothing if no
     * layout is stored at that index. It adds to the page without clearing it first;
     * updatePageView clears first.
     */
    public void addViewToPage(int index, ArrayList<IconInfo> data) {
        CellLayout screen = mWorkspaceScreens.get(index);
        if (screen != null) {
            screen.addViewWithData(data);
        }
    }

    public void addViewToPage(CellLayout cellLayou, ArrayList<IconInfo> data) {
        if (cellLayou != null) {
            cellLayou.addViewWithData(data);
        }
    }

    /**
     * Only resets the page count to zero. The layouts stay in the map and as children, so
     * getScreen and getCurScreen return null until initViewPage sets a new count.
     */
    public void clearPage() {
        mMaxWorkspaceScreenNum = 0;
    }

    public CellLayout getCurScreen() {
        if ((mCurrentPage >= 0) && (mCurrentPage < mMaxWorkspaceScreenNum)) {
            return mWorkspaceScreens.get(mCurrentPage);
        }

        return null;
    }

    @Override
    protected OnClickListener getPageIndicatorClickListener() {
        AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        // Returns null unless touch exploration is enabled.
        if (! am.isTouchExplorationEnabled()) return null;

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        return listener;
    }

    public CellLayout getScreen(int pageIndex) {
        if ((pageIndex >= 0) && (pageIndex < mMaxWorkspaceScreenNum)) {
            return mWorkspaceScreens.get(pageIndex);
        }

        return null;
    }

    /**
     * Resizes the page set to pageNum and clears every remaining page. Going from 2 to 4 pages
     * creates pages 2 and 3, then clears pages 0 and 1. Going from 4 to 2 detaches and unmaps
     * pages 2 and 3, then clears pages 0 and 1. An equal count only clears all pages.
     */
    public void initViewPage(Context context, int pageNum) {
        if(DEBUG)
            Log.d(TAG, "initViewPage PageNum:"+pageNum+",CurPageNum:"+mMaxWorkspaceScreenNum
                    +",CurPageSize:"+mWorkspaceScreens.size());

        int i;
        CellLayout screen;
        // The equal case also takes this branch; the creation loop then runs zero times.
        if(mMaxWorkspaceScreenNum <= pageNum){
            for (i = mMaxWorkspaceScreenNum; i < pageNum; i++) {
                screen = new CellLayout(context);
                // The page forwards its touches to onTouch only if a delegate exists at this
                // moment. A delegate set later does not reach pages created here.
                if(delegate != null){
                    if(DEBUG) Log.d(TAG, "setOnTouchListener");
                    screen.setOnTouchListener(this);
                }

                mWorkspaceScreens.put(i, screen);

                addView(screen, PagedView.LayoutParams.WRAP_CONTENT,
                        PagedView.LayoutParams.WRAP_CONTENT);
                if(DEBUG)
                    Log.d(TAG, "initViewPage.addPage:"+i);
            }
            // Clears only the pages that existed before this call, since the new ones were just
            // created empty.
            for (i=0; i< mMaxWorkspaceScreenNum; i++){
                screen = mWorkspaceScreens.get(i);
                if(screen != null){
                    screen.removeAllViews();
                }
            }
        }
        else{
            for (i = pageNum; i < mMaxWorkspaceScreenNum; i++) {
                screen = mWorkspaceScreens.get(i);
                if(screen != null){
                    screen.removeAllViews();
                    removeView(screen);
                    // i is boxed to an Integer, so this removes the entry by key.
                    mWorkspaceScreens.remove(i);
                    if(DEBUG)
                        Log.d(TAG, "initViewPage.RemovePage:"+i);
                }
            }
            for (i=0; i< pageNum; i++){
                screen = mWorkspaceScreens.get(i);
                if(screen != null){
                    screen.removeAllViews();
                }
            }
        }

        mMaxWorkspaceScreenNum = pageNum;
    }

    public void onChildViewAdded(View parent, View child) {
        super.onChildViewAdded(parent, child);
        if(DEBUG)
            Log.d(TAG, "onChildViewAdded");
    }

    public void onChildViewRemoved(View parent, View child) {
        super.onChildViewRemoved(parent, child);
        if(DEBUG)
            Log.d(TAG, "onChildViewRemoved");
    }

    protected void onLayout(boolean changed, int l, int t, int r,
            int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Applies the scroll stored by setCurPage after a layout pass. The flag is cleared first, so
     * later layouts do not snap back to the same offset.
     */
    protected void onLayoutFinished() {
        super.onLayoutFinished();
        if(mSetSnapToOffset){
            if(DEBUG)
                Log.d(TAG, "onLayoutFinished.scrollTo:("+mOffset+",0)");
            mSetSnapToOffset = false;
            scrollTo(mOffset, 0);
        }
    }

    protected void onPageBeginMoving() {
        super.onPageBeginMoving();
    }

    /**
     * The delegate hears of the change before any page is reloaded. With 5 pages and a move to
     * page 3 in direction 1, page 1 is cleared and page 4 is refilled. Landing on page 4 clears
     * page 2 and returns, because there is no page 5. Moving in direction -1 onto page 1 clears
     * page 3 and refills page 0. Any other direction value only notifies the delegate.
     */
    protected void onPageEndMoving(byte moveDir) {
        super.onPageEndMoving(moveDir);
        if(DEBUG)
            Log.d(TAG, "onPageEndMoving PageNum:"+mMaxWorkspaceScreenNum
                    +", CurPage:"+mCurrentPage+",Move dir:"+moveDir);
        if(delegate != null)
            delegate.onPageChanged(mCurrentPage, moveDir);

        CellLayout cellLayout;
        if((moveDir == 1)){ //TO RIGHT
            if(mCurrentPage-2 >= 0){
                cellLayout = mWorkspaceScreens.get(mCurrentPage-2);
                if(cellLayout != null){
                    cellLayout.removeAllViews();
                }
                if(DEBUG)
                    Log.d(TAG, "Remove views at page"+String.valueOf(mCurrentPage-2));
            }

            // Stops at the last page, where there is no page ahead to fill.
            if((mCurrentPage+1) > mMaxWorkspaceScreenNum-1)
                return;
            cellLayout = mWorkspaceScreens.get(mCurrentPage+1);
            if(cellLayout != null){
                cellLayout.removeAllViews();
                ArrayList<IconInfo> icons = null;
                // Without a delegate the page is cleared and given null data.
                if(delegate != null) icons = delegate.getPageItems(mCurrentPage+1, moveDir);
                addViewToPage(cellLayout, icons);
            }
            if(DEBUG)
                Log.d(TAG, "Add views at page "+String.valueOf(mCurrentPage+1));
        }
        else if((moveDir == -1)){ //TO left
            if(mCurrentPage+2 <= mMaxWorkspaceScreenNum-1){
                cellLayout = mWorkspaceScreens.get(mCurrentPage+2);

                if(cellLayout != null){
                    cellLayout.removeAllViews();
                }
                if(DEBUG)
                    Log.d(TAG, "Remove views at page"+String.valueOf(mCurrentPage+2));
            }
            // Stops at page 0, where there is no page behind to fill.
            if((mCurrentPage-1) < 0)
                return;
            cellLayout = mWorkspaceScreens.get(mCurrentPage-1);
            if(cellLayout != null){
                cellLayout.removeAllViews();
                ArrayList<IconInfo> icons = null;
                if(delegate != null) icons = delegate.getPageItems(mCurrentPage-1, moveDir);
                addViewToPage(cellLayout, icons);
            }
            if(DEBUG)
                Log.d(TAG, "Add views at page"+String.valueOf(mCurrentPage-1));
        }
    }

    /**
     * Reports the delegate's answer, so the event counts as consumed only if the delegate says so.
     * With no delegate it returns false.
     */
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = false;
        if(delegate != null)
            ret = delegate.onPageTouch(view, event);
        if(DEBUG)
            Log.d(TAG, "onTouch:"+ret);
        return ret;
    }

    /**
     * Clamps the page to the valid range: with 3 pages, 7 becomes 2 and -1 becomes 0. The offset
     * uses the first child's scaled width for every page. With width 1080, spacing 20 and page 2,
     * the offset is (1080+20)*2 = 2200.
     */
    public void setCurPage(int page){
        if(page >= mMaxWorkspaceScreenNum)
            page = mMaxWorkspaceScreenNum-1;
        else if(page < 0)
            page = 0;

        setCurrentPage(page);
        mSetSnapToOffset = true;
        int width = getScaledMeasuredWidth(getChildAt(0));
        mOffset = (width + getPageSpacing())*page;
        if(DEBUG){
            Log.d(TAG, "setCurPage:"+page+",offset:"+mOffset+",PageNum:"+mMaxWorkspaceScreenNum);
            Log.d(TAG, "setCurPage.childWid:"+width+",PageSpace:"+getPageSpacing());
        }
    }

    public void setDelegate(WorkspaceDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces a page's content with data. Like addViewToPage, it skips the page-count bound and
     * does nothing if the index has no layout.
     */
    public void updatePageView(int index, ArrayList<IconInfo> data){
        CellLayout screen = mWorkspaceScreens.get(index);
        if(screen != null){
            screen.removeAllViews();
            addViewToPage(screen, data);
        }
    }

    /**
     * Recolors the current page and the neighbours that exist next to it. These are the pages
     * onPageEndMoving keeps filled. At page 0 only page 1 is added, and at the last page only the
     * one before it. A missing layout is skipped.
     */
    public void updateTextColor(int color) {
        CellLayout layout = this.mWorkspaceScreens.get(this.mCurrentPage);
        if (layout != null) {
            layout.updateTextColor(color);
        }

        if(this.mCurrentPage == 0){
            layout = this.mWorkspaceScreens.get(this.mCurrentPage+1);
            if (layout != null) {
                layout.updateTextColor(color);
            }
        } else if(this.mCurrentPage == this.mMaxWorkspaceScreenNum -1){
            layout = this.mWorkspaceScreens.get(this.mCurrentPage-1);
            if (layout != null) {
                layout.updateTextColor(color);
            }
        } else {
            layout = this.mWorkspaceScreens.get(this.mCurrentPage+1);
            if (layout != null) {
                layout.updateTextColor(color);
            }
            layout = this.mWorkspaceScreens.get(this.mCurrentPage-1);
            if (layout != null) {
                layout.updateTextColor(color);
            }
        }
    }

}
