/*
 * A ViewPager that changes pages only through code.
 */
package com.ralrirex.als;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages change only through setCurrentItem: a swipe neither pages nor is consumed.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both touch methods return false, so the pager never takes gestures from its pages' children
     * and never claims them itself; unhandled touches go back to the parent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
