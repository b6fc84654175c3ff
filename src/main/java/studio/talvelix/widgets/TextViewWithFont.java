/*
 * Text view that sets its typeface from a font name given in the WidgetsWithFont XML attribute,
 * loading it through TypefaceCache.
 */
package studio.talvelix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import studio.talvelix.R;

public class TextViewWithFont extends AppCompatTextView {
	String fontName;

	public TextViewWithFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = null;
		try {
			a = getContext().obtainStyledAttributes(attrs, R.styleable.WidgetsWithFont);

			// If the font name is unset, this is null and the default typeface stays.
			fontName = a.getString(R.styleable.WidgetsWithFont_fontName);
		} finally {
			// The styled attributes are recycled in finally, so they are returned even if reading
			// throws.
			if (a != null) {
				a.recycle();
			}
		}
		applyFont();
	}

	private void applyFont() {
		Typeface font = TypefaceCache.loadTypeface(getContext(), fontName);

		this.setTypeface(font);
	}
}
