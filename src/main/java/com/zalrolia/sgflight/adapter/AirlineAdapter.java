/*
 * Renders airline rows for a filterable list, where at most one row at a time is expanded into a
 * details view that fades in. setSelectedPosition decides which row that is, and a full refresh
 * then rebuilds the rows. getView picks the layout from selectedPosition, loads the airline logo
 * through Glide, and colours the terminal text. For the expanded row it also fills or hides the
 * enquiry, agent and URL rows. A confirmation dialog guards dialling the enquiry number, and that
 * dialog is offered only on devices with telephony.
 */
package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolia.sgflight.R;
import com.zalrolia.sgflight.model.Airline;
import com.zalrolia.sgflight.util.GlideUtils;

import java.util.List;
import java.util.Locale;

/**
 * Lists Airline rows; only the row at selectedPosition is built from the larger details
 * layout.
 */
public class AirlineAdapter extends FilterableArrayAdapter<Airline> {

	protected LayoutInflater inflater3;
	protected Context context3;
	/**
	 * A value of -1 means no row is expanded, because list positions start at 0.
	 */
	protected int selectedPosition = -1;
	/**
	 * Read once in the constructor. When false, the enquiry number is still shown but gets no
	 * click listener.
	 */
	protected boolean hasTelephony = false;
	
	public AirlineAdapter(final Context context, final List<Airline> objects) {
		// Resource 0 is passed because getView inflates its own layouts instead of using the base
		// class resource.
		super(context, 0, objects);
		context3 = context;
		inflater3 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hasTelephony = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final Airline item = getItem(position);
		LinearLayout view;
		
		// The expanded row is always built fresh and never taken from convertView, so rows hidden
		// for an earlier airline cannot carry over.
		if (position == selectedPosition) {
			view = new LinearLayout(getContext());
			inflater3.inflate(R.layout.airlinelistdetails, view, true);
			// The Boolean tag true marks a details row, and the reuse test below rejects rows with
			// this tag.
			view.setTag(true);
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
			set.addAnimation(animation);
			// The 0.25 delay is a fraction of the 200 ms duration, so each child of the row starts
			// fading in 50 ms after the one before it.
			LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
			view.setLayoutAnimation(controller);
		} else {
			// Reuse only a plain list row, never an expanded details row
			if (convertView != null && convertView.findViewById(R.id.airlineField) != null 
					&& (convertView == null || convertView.getTag() == null || !(Boolean) convertView.getTag())) {
				view = (LinearLayout) convertView;
			} else {
				// The plain layout is wrapped in a new LinearLayout so that the cast applied when
				// this row is later reused holds.
				view = new LinearLayout(getContext());
				inflater3.inflate(R.layout.airlinelist, view, true);
			}
		}
		
		// Lookup view for data population
		final TextView code = view.findViewById(R.id.codeField);
		final TextView airline = view.findViewById(R.id.airlineField);
		final TextView term = view.findViewById(R.id.termField);
		final ImageView logo = view.findViewById(R.id.airlineImage);
		// Upper-casing with Locale.ENGLISH keeps the device locale from changing letters in the
		// code. getCode() must not be null here.
		String url = "https://apps.changiairportgroup.com/fids/images/airlines/"+item.getCode().toUpperCase(Locale.ENGLISH)+".gif";
		GlideUtils
				.getRequestManager(context3)
				.load(url)
				.applyDefaults()
				.into(logo);

		// Populate the data into the template view using the data object
		code.setText(item.getCode());
		airline.setText(item.getName());
		term.setText(item.getTerminal());
		// Cabin classes "1" to "4" each get their own colour and any other value is grey.
		// getTerminal() must not be null here.
		if (item.getTerminal().equals("1")) {
            term.setTextColor(0xff42a5f5);
        } else if (item.getTerminal().equals("2")) {
            term.setTextColor(0xffef5350);
        } else if (item.getTerminal().equals("3")) {
            term.setTextColor(0xff26a69a);
        } else if (item.getTerminal().equals("4")) {
            term.setTextColor(0xffab47bc);
        } else {
            term.setTextColor(0xffd8d8d8);
        }

		// The enquiry, agent and URL views exist only in the details layout. A null or empty value
		// hides its whole row instead of showing a blank.
		if (position == selectedPosition) {
			if (item.getEnquiry() != null && !item.getEnquiry().equals("")) {
				final TextView enquiry = view.findViewById(R.id.enquiryField);
				enquiry.setText(item.getEnquiry());
				if (hasTelephony) {
					enquiry.setOnClickListener(new DialClickListener(item));
				}
			} else {
				final LinearLayout enquiryRow = view.findViewById(R.id.enquiryRow);
				enquiryRow.setVisibility(View.GONE);
			}
			if (item.getAgent() != null && !item.getAgent().equals("")) {
				final TextView agent = view.findViewById(R.id.agentField);
				agent.setText(item.getAgent());
			} else {
				final LinearLayout agentRow = view.findViewById(R.id.agentRow);
				agentRow.setVisibility(View.GONE);
			}
			if (item.getUrl() != null && !item.getUrl().equals("")) {
				final TextView url2 = view.findViewById(R.id.urlField);
				url2.setText(item.getUrl());
			} else {
				final LinearLayout urlRow = view.findViewById(R.id.urlRow);
				urlRow.setVisibility(View.GONE);
			}
		}

		// Return the completed view to render on screen
		return view;
	}
	
	/**
	 * Toggles the selection. If row 3 is selected, passing 3 collapses it back to -1, while
	 * passing 5 expands row 5 and collapses row 3. The refresh then rebuilds the visible rows.
	 */
	public void setSelectedPosition(int selectedPosition) {
		if (selectedPosition == this.selectedPosition) {
			this.selectedPosition = -1;
		} else {
			this.selectedPosition = selectedPosition;
		}
		notifyDataSetChanged();
	}

	/**
	 * Holds the airline whose enquiry number is shown, and asks for confirmation before dialling
	 * it.
	 */
	protected class DialClickListener implements View.OnClickListener {

		private final Airline item;
		
		public DialClickListener(Airline item) {
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context3);
			// Because the dialog cannot be cancelled, only the OK or Cancel button closes it, and
			// only OK dials.
			builder.setMessage(R.string.dial_enquiry).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dial(item.getEnquiry()); //Start the dialling activity
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Passes a tel: URI to whichever activity handles ACTION_VIEW for it.
	 */
	protected void dial(final String number) {
		context3.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("tel:"+number)));
	}
	
}
