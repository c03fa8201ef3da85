package com.valvozo.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the items out in two rows that scroll horizontally: positions 2k and 2k+1 share column k.
 * Every column is as wide as the first measured item.
 */
public class ContentLayoutManager extends RecyclerView.LayoutManager {

    /** Told after every layout and scroll, with the first visible position. */
    public interface OnScrollListener {
        void onScrolled(int first);
    }

    private OnScrollListener onScrollListener;
    /** Horizontal scroll offset in pixels. */
    private int scrollOffset;
    private int columnWidth;

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset()));
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int offset = Math.max(0, Math.min(scrollOffset + dx, maxOffset()));
        int consumed = offset - scrollOffset;
        scrollOffset = offset;
        fill(recycler);
        return consumed;
    }

    /** Lays out the visible columns plus one more on the right, so focus can move onto it. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int column = columnWidth > 0 ? scrollOffset / columnWidth : 0;
        int left = getPaddingLeft() + column * columnWidth - scrollOffset;
        int right = getWidth() - getPaddingRight();
        while (2 * column < getItemCount() && left < right + columnWidth) {
            int top = getPaddingTop();
            for (int position = 2 * column; position < Math.min(2 * column + 2, getItemCount()); position++) {
                View view = recycler.getViewForPosition(position);
                addView(view);
                measureChildWithMargins(view, 0, 0);
                columnWidth = getDecoratedMeasuredWidth(view);
                int height = getDecoratedMeasuredHeight(view);
                layoutDecoratedWithMargins(view, left, top, left + columnWidth, top + height);
                top += height;
            }
            left += columnWidth;
            column++;
        }
        // Views left in the scrap are off the screen now.
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
        if (onScrollListener != null) {
            onScrollListener.onScrolled(findFirstVisiblePosition());
        }
    }

    private int maxOffset() {
        int columns = (getItemCount() + 1) / 2;
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, columns * columnWidth - visible);
    }

    public int findFirstVisiblePosition() {
        if (columnWidth == 0 || getItemCount() == 0) {
            return 0;
        }
        return 2 * (scrollOffset / columnWidth);
    }

    /** -1 until the first item has been measured. */
    public int findLastVisiblePosition() {
        if (columnWidth == 0) {
            return -1;
        }
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();
        int lastColumn = (scrollOffset + visible - 1) / columnWidth;
        return Math.min(getItemCount() - 1, 2 * lastColumn + 1);
    }
}
