/*
 * A ViewPager whose touch handling can be switched off. While swiping is disabled, both the
 * intercept handler and the touch handler return false without calling the superclass, so drags
 * neither start nor continue a page swipe.
 */
package net.ralbero.mchat.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    /**
     * Starts as true, so the pager acts like a plain ViewPager until setPagerSwipe(false) is
     * called.
     */
    private boolean swipeEnabled = true;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(!swipeEnabled) return false;
        return super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!swipeEnabled) return false;
        return super.onTouchEvent(event);
    }

    public void setPagerSwipe(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }


}
