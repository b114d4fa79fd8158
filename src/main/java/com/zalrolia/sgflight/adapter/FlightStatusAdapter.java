package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.model.AtcStation;
import com.tomer.fadingtextview.FadingTextView;

import java.util.List;

/**
 * Shows each itinerary's name, a radio up or down status, and its details as either static or
 * rotating text.
 */
public class FlightStatusAdapter extends FilterableArrayAdapter<AtcStation> {

	protected LayoutInflater inflater2;
	protected Context context2;
	
	public FlightStatusAdapter(final Context context, final List<AtcStation> objects) {
		super(context, 0, objects);
		context2 = context;
		inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final AtcStation item = getItem(position);
		LinearLayout view;

		// Recycled rows are cast to LinearLayout, so every row this list shows must be built by
		// this method.
		if(convertView == null) {
			view = new LinearLayout(getContext());
			inflater2.inflate(R.layout.atclist, view, true);
		} else {
			view = (LinearLayout) convertView;
		}
		
		// Lookup view for data population
		final TextView name = view.findViewById(R.id.nameField);
		final TextView status = view.findViewById(R.id.statusField);

		// Populate the data into the template view using the data object
		name.setText(item.getName());
		if (item.isRunning()) {
			status.setText(R.string.radio_up);
			status.setTextColor(0xff66ff00);
		} else {
			status.setText(R.string.radio_down);
			status.setTextColor(0xffff0000);
		}

		final TextView details = view.findViewById(R.id.freqField);
		final FadingTextView dscrolling = view.findViewById(R.id.fadingFreqField);

		// A single detail goes in the static field and more than one rotate in the fading view.
		// With no details, the static field is shown empty.
		if (item.getDetails().size() <= 1) {
			details.setVisibility(View.VISIBLE);
			dscrolling.setVisibility(View.GONE);
			details.setText(item.getDetails().isEmpty() ? "" : item.getDetails().get(0).toString());
			// The hidden rotator is given a single empty string so it does not keep rotating the
			// strings of the item this row showed before.
			dscrolling.setTexts(new String[] { "" });
		} else if (item.getDetails().size() > 1) {
			details.setVisibility(View.GONE);
			dscrolling.setVisibility(View.VISIBLE);
			// Each Detail's toString() becomes one rotating line, in list order.
			String[] d = new String[item.getDetails().size()];
			int i = 0;
			for (AtcStation.Detail dd : item.getDetails()) {
				d[i++] = dd.toString();
			}
			dscrolling.setTexts(d);
		}

		// Return the completed view to render on screen
		return view;
	}
	
}
