/*
 * ViewPager whose touch handling and touch interception catch IllegalArgumentException from the
 * base class. It prints the stack trace and returns false, so such an event is neither consumed
 * nor intercepted rather than propagating the exception.
 */
package studio.talvelix.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {
	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res;
		try {
			res = super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			res = false;
		}

		return res;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean res;
		try {
			res = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			res = false;
		}

		return res;
	}
}
