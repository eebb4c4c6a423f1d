/*
 * Draws the theme's list divider drawable (android.R.attr.listDivider) between RecyclerView items.
 * The constructor fixes the orientation to vertical. getItemOffsets therefore reserves the
 * divider's height below each item, and onDraw paints it in that space across the list's padded
 * width. The drawable is loaded once in the constructor and reused for every child.
 */
package com.welbelia.sunfacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Attribute array read through obtainStyledAttributes; index 0 is the divider drawable.
     */
    private static final int[] ATTRS = new int[] {
        android.R.attr.listDivider
    };

    private static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    private final Drawable mDivider;
    private int mOrientation;

    DividerItemDecoration(Context context)
    {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);

        mDivider = a.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable has been read.
        a.recycle();

        setOrientation();
    }

    private void setOrientation()
    {
        mOrientation = VERTICAL_LIST;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state)
    {
        if (mOrientation == VERTICAL_LIST) {
            // The bottom offset equals the divider height, so the divider drawn below each child
            // lands in reserved space instead of over the next item.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * Draws one divider under each visible child. For example, child bottom 120, bottomMargin 4
     * and intrinsic height 2 give bounds from top 124 to bottom 126, spanning from the left
     * padding to the width minus the right padding.
     */
    private void drawVertical(Canvas c, RecyclerView parent)
    {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Draws one divider right of each visible child, starting at the child's right edge plus its
     * right margin and spanning the padded height.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent)
    {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
