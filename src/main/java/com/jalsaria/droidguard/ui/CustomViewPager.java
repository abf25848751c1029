/*
 * A ViewPager whose swiping can be switched off and whose size changes are reported to a listener.
 * bAllowPaging off stops both intercepting and handling touches. bScaling only stops interception,
 * so touches reach the children while scaling.
 */
package com.jalsaria.droidguard.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    public interface OnSizeChangedListener {
    	public void onPagerSizeChanged( int w, int h );
    }
	
    private boolean bAllowPaging = true;
    private boolean bScaling = false;
    /**
     * Optional; when it is null, size changes are not reported.
     */
    private OnSizeChangedListener listener = null;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setListener( OnSizeChangedListener l ) {
    	listener = l;
    }
    
    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ( listener != null ) {
            listener.onPagerSizeChanged(w, h);
        }
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture to the child views instead of turning it into a page
		// swipe.
		return bAllowPaging && !bScaling ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With paging off, the pager consumes no touches of its own.
		return bAllowPaging ? super.onTouchEvent(event) : false;
	}
	
	public void setAllowPaging(boolean allowPaging) {
		this.bAllowPaging = allowPaging;
	}
	
	public void setScaling(boolean bScaling) {
		this.bScaling = bScaling;
	}
}
