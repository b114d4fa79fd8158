/*
 * Shows a date picker dialog held to a window in the GMT+08:00 zone, from five years back to the
 * end of tomorrow. The chosen date goes to the fragment given through setListenerFragment, or to
 * the restored target fragment, which must implement DatePickerDialog.OnDateSetListener. The title
 * shows the weekday of the shown date. The inner dialog clamps any date outside the window and
 * updates the title on each change.
 */
package com.zalrolia.sgflight.fragment;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DatePickerDialogFragment extends DialogFragment {

	/**
	 * Set when the fragment is built, before the dialog changes the default zone. Its fields read
	 * the current GMT+08:00 calendar date and seed the picker's start date.
	 */
	final private Calendar sgtNow = shiftToZone(Calendar.getInstance(), TimeZone.getTimeZone("GMT+08:00"));

	private Fragment listenerFragment;

	public void setListenerFragment(Fragment fragment) {
		this.listenerFragment = fragment;
		// Also the target fragment, which the fragment manager restores when the dialog is recreated.
		setTargetFragment(fragment, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the field is null, so the listener falls back to the target fragment
		// that the fragment manager restores. The cast fails if that fragment does not implement
		// OnDateSetListener.
		if (listenerFragment == null) listenerFragment = getTargetFragment();
		return new DateRangeDialog(getActivity(), (DatePickerDialog.OnDateSetListener) listenerFragment);
	}

	private class DateRangeDialog extends DatePickerDialog {

		/**
		 * Bounds as calendar fields, with months zero-based as in Calendar, checked by
		 * onDateChanged.
		 */
		int maxYear;
		int maxMonth;
		int maxDay;
		int minYear;
		int minMonth;
		int minDay;
		SimpleDateFormat dayFormat;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public DateRangeDialog(Context context, OnDateSetListener listener) {
			super(context, listener, sgtNow.get(Calendar.YEAR), sgtNow.get(Calendar.MONTH), sgtNow.get(Calendar.DAY_OF_MONTH));
			// Sets the process-wide default zone. From here on shiftToZone adds nothing, since the
			// default and target offsets are equal, so maxDate and minDate are the plain current
			// instant.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));

			// Pattern EEEE gives only the weekday name, in the device locale.
			dayFormat = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
			dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

			Calendar cal = Calendar.getInstance();
			cal.set(sgtNow.get(Calendar.YEAR), sgtNow.get(Calendar.MONTH), sgtNow.get(Calendar.DAY_OF_MONTH));
			setTitle(dayFormat.format(cal.getTime()));

			// Latest allowed moment: tomorrow at 23:59 in GMT+08:00.
			Calendar maxDate = shiftToZone(Calendar.getInstance(), TimeZone.getTimeZone("GMT+08:00"));
			maxDate.add(Calendar.DAY_OF_MONTH, 1);
			maxDate.set(Calendar.HOUR_OF_DAY, 23);
			maxDate.set(Calendar.MINUTE, 59);

			// Earliest allowed moment: five years back, at the start of that day.
			Calendar minDate = shiftToZone(Calendar.getInstance(), TimeZone.getTimeZone("GMT+08:00"));
			minDate.add(Calendar.YEAR, -5);
			minDate.set(Calendar.HOUR_OF_DAY, 0);
			minDate.set(Calendar.MINUTE, 0);

			maxYear = maxDate.get(Calendar.YEAR);
			maxMonth = maxDate.get(Calendar.MONTH);
			maxDay = maxDate.get(Calendar.DAY_OF_MONTH);

			minYear = minDate.get(Calendar.YEAR);
			minMonth = minDate.get(Calendar.MONTH);
			minDay = minDate.get(Calendar.DAY_OF_MONTH);

			DatePicker datePicker = this.getDatePicker();
			datePicker.setMaxDate(maxDate.getTimeInMillis());
			datePicker.setMinDate(minDate.getTimeInMillis());
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day) {

			// Clamps year first, then month inside the edge year, then day inside the edge month.
			// For example, with a maximum of day 15 in month index 2, picking day 20 of that month
			// and year resets to the maximum, while day 20 of an earlier month is kept.
			if (year < minYear) {
				view.updateDate(minYear, minMonth, minDay);
			}

			if (month < minMonth && year == minYear) {
				view.updateDate(minYear, minMonth, minDay);
			}

			if (day < minDay && year == minYear && month == minMonth) {
				view.updateDate(minYear, minMonth, minDay);
			}

			if (year > maxYear) {
				view.updateDate(maxYear, maxMonth, maxDay);
			}

			if (month > maxMonth && year == maxYear) {
				view.updateDate(maxYear, maxMonth, maxDay);
			}

			if (day > maxDay && year == maxYear && month == maxMonth) {
				view.updateDate(maxYear, maxMonth, maxDay);
			}

			// Reads the picker back after any clamping, so the title names the weekday of the date
			// actually shown.
			Calendar cal = Calendar.getInstance();
			cal.set(view.getYear(), view.getMonth(), view.getDayOfMonth());
			setTitle(dayFormat.format(cal.getTime()));
		}
	}

	/**
	 * Moves the instant by the target offset minus the default zone's offset. With default UTC and
	 * target GMT+08:00 the millis grow by 28,800,000. When the default already is the target,
	 * nothing changes. The result keeps the default zone, so its fields read the target's clock.
	 */
	public static Calendar shiftToZone(Calendar calendar, TimeZone selectedTimeZone) {

		Calendar newCalendar = new GregorianCalendar();
		newCalendar.setTimeInMillis(calendar.getTimeInMillis() + selectedTimeZone.getOffset(calendar.getTimeInMillis())
				- TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
		newCalendar.getTime();

		return newCalendar;

	}

}
