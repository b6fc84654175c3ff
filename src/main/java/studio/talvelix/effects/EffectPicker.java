/*
 * Shows the effects of an EffectList as a ListView added to a given parent, and reports the tapped
 * effect to a listener. A tap calls the listener, if set, with the effect at that position and
 * then clears the parent, so the picker closes after one choice.
 */
package studio.talvelix.effects;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import studio.talvelix.NVApplication;
import studio.talvelix.R;

public class EffectPicker {
	private EffectSelectListener listener;

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = NVApplication.getInstance()
													 .getResources()
													 .getDisplayMetrics();
		// Scales by horizontal dpi over the 160 baseline: with xdpi 320, 16 dp becomes 32 px.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public void showPicker(final ViewGroup parent, final EffectList effectList) {
		ListView listView = new ListView(NVApplication.getInstance());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setBackgroundResource(R.drawable.bg_wb_dialog);
		listView.setPadding(0, dpToPx(16), 0, dpToPx(16));

		ArrayAdapter<Effect> adapter = new EffectAdapter(NVApplication.getInstance(), effectList);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (listener != null) {
					listener.onEffectSelected(effectList.getEffects()
														.get(position));
				}

				// Removes every child of parent, not just the list, and runs even when no listener
				// is set.
				parent.removeAllViews();
			}
		});

		parent.addView(listView);
	}

	public void setListener(EffectSelectListener listener) {
		this.listener = listener;
	}

	public interface EffectSelectListener {
		void onEffectSelected(Effect effect);
	}
}
