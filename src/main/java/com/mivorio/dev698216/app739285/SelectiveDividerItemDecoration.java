/*
 * Adds spacing and thin divider lines between items of a linear RecyclerView list, and draws a
 * divider only before items whose view holder reports itself selectable. getItemOffsets reserves
 * room before each such item for the divider plus padding, and extra edge space at the first item
 * after the header and at the last item. onDraw then paints the theme's list divider into that
 * leading space. Both passes ask shouldDrawDivider, so the offsets and the drawing agree on which
 * items get a line.
 */
package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Drawable taken from the theme's listDivider attribute; its intrinsic height or width is the
     * divider thickness for both offsets and drawing.
     */
    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    /**
     * Used for holders that do not implement Selectable; nothing here assigns it, so it keeps the
     * field default of false.
     */
    private boolean defaultSelectable;
    private int padding;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Read divider from theme list divider
        TypedArray itemDividerTypeArray = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        // The divider is read before the orientation check, and the TypedArray is recycled right
        // after, as the styled-attribute API requires.
        divider = itemDividerTypeArray.getDrawable(0);
        itemDividerTypeArray.recycle();
        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The space at the list's ends equals the standard padding, so the first and last items
        // get one padding of extra room.
        edgeOffset = padding;
    }

    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Only holders that implement Selectable can turn the divider on; all others fall back to
     * defaultSelectable.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        boolean selectable = defaultSelectable;
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            selectable = ((Selectable) viewHolder).isSelectable();
        }
        return selectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // the first item after the optional header gets the leading edge offset
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int beforeOffset = 0;
        int afterOffset = 0;
        // With a header, position 1 is the first real item, so it gets the leading edge and
        // position 0 gets none. Because this is else-if, when the first real item is also the last
        // (count 2 with a header), it gets only the leading edge.
        if (position == (hasHeader ? 1 : 0)) {
            beforeOffset = edgeOffset;
        } else if (position == count - 1) {
            afterOffset = edgeOffset;
        }
        // Position 0 never gets a divider. Example: vertical, divider 2px, padding 16px, position
        // 1 selectable: beforeOffset is 16 + 16 = 32, so the top offset is 34 and the bottom
        // offset is 0.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            beforeOffset += padding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + beforeOffset, 0, afterOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + beforeOffset, 0, afterOffset, 0);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, beforeOffset, 0, afterOffset);
            } else {
                outRect.set(beforeOffset, 0, afterOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, top, right, bottom, margin;
        if (orientation == LinearLayout.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int extent = divider.getIntrinsicHeight();
            // Starts at index 1 of the attached children, so the first view on screen never gets a
            // divider drawn, whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the rounded translation keeps the divider attached to an item while
                    // it is moved by an animation.
                    margin = (int) (child.getTranslationY() + 0.5f);
                    // Draws just outside the child's margin box, inside the leading space
                    // reserved in getItemOffsets.
                    bottom = child.getTop() - params.topMargin + margin;
                    // Example: child top 100, top margin 0, no translation, divider 2px: the
                    // bounds run from 98 to 100 and span the parent's width inside its horizontal
                    // padding.
                    top = bottom - extent;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int extent = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    margin = (int) (child.getTranslationX() + 0.5f);
                    // Same placement along the x axis: the divider ends at the child's left margin
                    // edge and is extent pixels wide.
                    right = child.getLeft() - params.leftMargin + margin;
                    left = right - extent;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

}
