/*
 * ImageView that draws a bitmap resource repeated horizontally and shifted by a running offset,
 * giving a scrolling roller look. Each onDraw adds step to the offset and draws the bitmap twice
 * so the strip wraps around. setStep sets how far it moves per draw. The SurfaceHolder callbacks
 * do nothing.
 */
package studio.talvelix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import studio.talvelix.R;

public class RollerView extends ImageView implements SurfaceHolder.Callback {

	private Bitmap bitmap;
	private float offset = 0;
	private float step = 0;

	public RollerView(Context context) {
		super(context);
		initBitmap();
	}

	public RollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmap();
	}

	public RollerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBitmap();
	}

	private void initBitmap() {
		bitmap = BitmapFactory.decodeResource(this.getContext()
												  .getResources(), R.drawable.picker_layer2);
		// Needed so that onDraw runs for this view.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.drawRoller(canvas);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {}


	// Shifts the bitmap by step and draws it a second time to fill the wrapped-around part
	public void drawRoller(Canvas canvas) {
		offset += step;

		if (offset >= 0) {
			// For a positive offset the second copy sits one width to the left. With width 100 and
			// offset 30, copies are drawn at 30 and -70; once the offset reaches 100 it resets to
			// 0.
			float rest = offset - bitmap.getWidth();
			if (rest >= 0) {
				offset = 0;
				canvas.drawBitmap(bitmap, offset, 0, null);
			} else {
				canvas.drawBitmap(bitmap, offset, 0, null);
				canvas.drawBitmap(bitmap, rest, 0, null);
			}
		} else {
			// For a negative offset the second copy sits one width to the right. With width 100
			// and offset -30, copies are drawn at -30 and 70; at -100 or below the offset resets
			// to 0.
			float rest = bitmap.getWidth() - (-offset);
			if (rest <= 0) {
				offset = 0;
				canvas.drawBitmap(bitmap, offset, 0, null);
			} else {
				canvas.drawBitmap(bitmap, offset, 0, null);
				canvas.drawBitmap(bitmap, rest, 0, null);
			}
		}
	}

	public float getStep() {
		return step;
	}

	public void setStep(final float step) {
		this.step = step;
	}

}
