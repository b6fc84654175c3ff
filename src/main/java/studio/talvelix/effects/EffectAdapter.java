/*
 * Adapts an EffectList to a ListView. Each effect's label is drawn in upper case in a row_effect
 * layout, and the row at the list's selected index is marked selected.
 */
package studio.talvelix.effects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import studio.talvelix.R;

class EffectAdapter extends ArrayAdapter<Effect> {
	private final LayoutInflater inflater;
	private final EffectList effectList;

	EffectAdapter(Context context, EffectList effectList) {
		super(context, R.layout.row_effect, effectList.getEffects());

		this.effectList = effectList;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EffectViewHolder holder;

		// Rows are inflated only when no recycled view is passed. The holder kept as the tag
		// avoids repeating findViewById on reused rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_effect, parent, false);
			holder = new EffectViewHolder();

			holder.titleView = convertView.findViewById(R.id.titleTextView);
			convertView.setTag(holder);
		} else {
			holder = (EffectViewHolder) convertView.getTag();
		}

		final Effect item = getItem(position);
		holder.titleView.setText(item.getLabel().toUpperCase());
		// The selected state is set on every bind, so a recycled row that was selected is cleared
		// again.
		holder.titleView.setSelected(position == effectList.getSelectedIndex());

		return convertView;
	}

	private static class EffectViewHolder {
		TextView titleView;
	}
}
