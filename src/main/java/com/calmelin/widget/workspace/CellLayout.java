/*
 * Places children at absolute pixel positions taken from the x and y of its own LayoutParams. The
 * page size is either fixed or taken from the parent. addViewWithData turns each IconInfo into a
 * NodeView, looks its drawable up by name, and tags it with gateway, point and type ids.
 * setClicked and updateTextColor later find nodes by walking the children. Touches that land on a
 * visible node or badge container are intercepted and consumed by the page; other touches reach
 * the children.
 */
package com.calmelin.widget.workspace;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calmelin.widget.IconInfo;
import com.calmelin.widget.badgeview.BadgeView;

import java.util.ArrayList;

/**
 * A page that places each child at the x and y of its LayoutParams. addViewWithData turns icons
 * into NodeViews at their own positions.
 */
public class CellLayout extends ViewGroup {
    private int mWidth;
    private int mHeight;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only these params carry a position; checkLayoutParams makes any other kind get converted
     * into these, with x and y left at 0.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    /**
     * Fixes the page size; 0 leaves it to the parent.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        requestLayout();
    }

    /**
     * A null list adds nothing. An image name without a drawable leaves the node without an icon.
     */
    public void addViewWithData(ArrayList<IconInfo> data) {
        if (data == null) {
            return;
        }
        Context context = getContext();
        for (IconInfo icon : data) {
            NodeView node = new NodeView(context);
            // getIdentifier returns 0 when the app's package has no drawable of that name. A
            // missing name and a null name therefore both end in SetNodeSize with the icon's width
            // and height.
            int resId = icon.imageName == null ? 0
                    : context.getResources().getIdentifier(icon.imageName, "drawable", context.getPackageName());
            Drawable drawable = resId == 0 ? null : context.getResources().getDrawable(resId);
            if (drawable != null) {
                node.SetNodeIcon(drawable, icon.width, icon.height);
            } else {
                node.SetNodeSize(icon.width, icon.height);
            }
            node.SetNodeName(icon.text);
            node.SetNodeState(icon.subText);
            node.SetTextColor(icon.textColor);
            // For gwId 3001, nvId 2 and typeId 1 the tag is "3001_2_1", the form setClicked
            // compares against.
            node.SetNodeTag(icon.gwId + "_" + icon.nvId + "_" + icon.typeId);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setX(icon.x);
            lp.setY(icon.y);
            addView(node, lp);
        }
    }

    /**
     * Flashes the node whose tag is gwId_nvId_typeId.
     */
    public void setClicked(String tag) {
        // Every NodeView with an equal tag flashes, so duplicate tags flash together. tag must not
        // be null while the page holds any NodeView.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof NodeView && tag.equals(((NodeView) child).GetNodeTag())) {
                ((NodeView) child).setClicked();
            }
        }
    }

    public void updateTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof NodeView) {
                ((NodeView) child).SetTextColor(color);
            }
        }
    }

    private View findNodeAt(float x, float y) {
        // Walking from the last child back returns the topmost child where children overlap.
        // Bounds are half-open, so an x equal to getRight() misses.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if ((child instanceof NodeView || child instanceof BadgeView.BadgeViewContainer)
                    && child.getVisibility() == VISIBLE && x >= child.getLeft()
                    && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Touches on a node go to this page, so its touch listener sees every tap in page coordinates
     * (callers flash the node with setClicked once they handle it); other children (lists,
     * panels) keep theirs.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true already on ACTION_DOWN takes the whole gesture from the node, which then
        // receives none of it.
        return findNodeAt(ev.getX(), ev.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every event keeps the rest of an intercepted gesture coming to this page.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used whatever the spec's mode, so under UNSPECIFIED it can be 0.
        int w = mWidth > 0 ? mWidth : MeasureSpec.getSize(widthMeasureSpec);
        int h = mHeight > 0 ? mHeight : MeasureSpec.getSize(heightMeasureSpec);
        // Children are measured AT_MOST the page size, so a WRAP_CONTENT node measures no larger
        // than the page.
        measureChildren(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A child at x 100 with measured width 80 spans 100 to 180. Nothing here moves a child
            // back inside the page.
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }
}
