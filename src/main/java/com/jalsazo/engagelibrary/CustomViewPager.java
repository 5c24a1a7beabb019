/*
 * ViewPager that accepts swipes only when its adapter holds more than one page.
 */
package com.jalsazo.engagelibrary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean enabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // enabled is recomputed from the adapter's page count on every touch event, so with a
        // single page this method returns false and the event is not consumed here.
        this.enabled = this.getAdapter().getCount() > 1 ; 
    	if (this.enabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        this.enabled = this.getAdapter().getCount() > 1 ; 
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }
    
    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
