package edu.ralvenor.scanple.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The detail screen's pager. A pinch on a zoomable page can make ViewPager's touch interception
 * throw "pointerIndex out of range"; that event is then left to the page.
 */
public class HackViewPager extends ViewPager {

	public HackViewPager(Context context) {
		super(context);
	}

	public HackViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
