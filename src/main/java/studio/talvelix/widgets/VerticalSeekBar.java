/*
 * SeekBar shown vertically. It measures, sizes and draws as a horizontal bar turned by -90
 * degrees, and maps touch positions along the height to progress.
 */
package studio.talvelix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		super.setSecondaryProgress(progress);
		// Calls onSizeChanged with the current size after each progress change, so the base class
		// recomputes its drawable bounds for the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	// Width and height are swapped because the bar is drawn rotated by -90 degrees
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(height, width, oldHeight, oldWidth);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measures with swapped specs and the result is swapped back: a measured 300x40
		// horizontal bar becomes 40x300.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree rotation, translating by -height moves the drawing back into view,
		// with progress running bottom to top.
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				// The top of the bar is the maximum. With max 100 and height 400, a touch at y 100
				// gives 100 - 25 = 75. A y outside the view gives a value outside 0..max, which
				// setProgress limits.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
		}
		return true;
	}
}
