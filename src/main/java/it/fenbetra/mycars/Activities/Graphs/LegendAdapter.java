/*
 * Feeds legend rows to a ListView in one of two modes, chosen by constructor. Category mode keeps
 * only non-zero amounts with their labels and colors and draws a colored bar on each row.
 * Description mode lists a map of description totals with no bar, using the theme's secondary text
 * color. getCount, getItem and getView tell the modes apart by whether values is null.
 */
package it.fenbetra.mycars.Activities.Graphs;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.fenbetra.mycars.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LegendAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> colors;
	private List<String> labels;
	private List<Float> values;
	private Map<String, Float> totals; 
	private String[] keys;
	
	/**
	 * Reads indexes 0 to 11 of all three arrays, so each array needs at least twelve entries; a
	 * zero amount also drops its label and color, which keeps the three lists aligned.
	 */
	LegendAdapter(Context c, int[] colorArray, String[] labelArray, float[] amounts) {
		context = c;
		
		colors = new ArrayList<>();
		labels = new ArrayList<>();
		values = new ArrayList<>();
		totals = null;
		
		for(int i = 0; i < 12; i++) {
			if(amounts[i] != 0f){
				colors.add(colorArray[i]);
				labels.add(labelArray[i]);
				values.add(amounts[i]);
			}
		}
	}
	
	LegendAdapter(Context c, Map<String, Float> t) {
		context = c;

		labels = null;
		values = null;
		totals = t;
		// Keys are copied once, so rows follow the map's key order at construction.
		keys = t.keySet().toArray(new String[t.size()]);
	}
 
	@Override
	public final int getCount() {
		return values == null ? totals.size() : values.size();
	}
	 
	@Override
	public final Object getItem(int position) {
		return values == null ? totals.get(keys[position]) : values.get(position);
	}
	 
	@Override
	public final long getItemId(int position) {
		return position;
	}
	 
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final LegendViewHolder holder;
		// at the first time the view is null. check it.
		if (v == null) {
			// The cast requires the adapter to have been built with an Activity as its context.
			final Activity activity = (Activity) context;
			final LayoutInflater vi = activity.getLayoutInflater();
			v = vi.inflate(R.layout.item_graph_lastmonth, parent, false);

			holder = new LegendViewHolder();

			holder.margin = v.findViewById(R.id.margin);			
			holder.colorBar = v.findViewById(R.id.color);
			holder.description = v.findViewById(R.id.description);
			holder.value = v.findViewById(R.id.value);
	 
			v.setTag(holder);
		}
		else {
			// A recycled row reuses the holder stored in its tag, which avoids repeated view
			// lookups.
			holder = (LegendViewHolder) v.getTag();
		}
		
		final Object object = this.getItem(position);
		
		if (object != null) {
			if(values != null) {
				holder.colorBar.setBackgroundColor(colors.get(position));
				holder.description.setText(labels.get(position));
				holder.value.setText(formatAmount(values.get(position)));
			}
			else {
				// get text color attribute		        
		        final TypedValue outValue = new TypedValue();
		        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, outValue, true);
		        final int textColor = outValue.data;
				
				
				holder.margin.setVisibility(View.VISIBLE);
				holder.colorBar.setVisibility(View.GONE);
				holder.description.setText(keys[position]);
				holder.description.setTextColor(textColor);
				holder.value.setText(formatAmount(totals.get(keys[position])));
				holder.value.setTextColor(textColor);				
			}			
		}
		
		return v;
	}

	/**
	 * Formats the amount to a two decimals-maximum currency format without thousands separators
	 * @param value to format
	 * @return formatted amount as String
	 */
	private static String formatAmount(float value){
		// Whole amounts print without decimals and others with two: 12.0 gives "12 €" and 12.5
		// gives "12.50 €"; Locale.US keeps the dot as the decimal separator.
		return ((int) value) == value ? String.format(Locale.US, "%d €", (int) value) : String.format(Locale.US, "%.2f €", value);
	}
	
	final class LegendViewHolder {
		public View margin;
		public View colorBar;
        public TextView description;
        public TextView value;
    }
}
