/*
 * Draws a divider drawable over the list, directly beneath each visible child and across the
 * RecyclerView's padded width.
 */
package net.ralbero.mchat.util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public HorizontalDividerItemDecoration(Drawable divider) {
        // mutate() gives this decoration its own drawable state, so changes here do not reach
        // other drawables sharing the same constant state.
        this.divider = divider.mutate();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();

        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider starts at the child's bottom plus its bottom margin and is as tall as
            // the drawable's intrinsic height; for example, bottom 200, margin 8 and height 2 give
            // 208 to 210.
            int top = child.getBottom() + params.bottomMargin;

            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
