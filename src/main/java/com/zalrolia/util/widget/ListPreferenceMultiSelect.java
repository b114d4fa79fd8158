/*
 * Keeps the checked array in step with the dialog. onPrepareDialogBuilder fills it from the stored
 * joined string, each click updates one flag, and onDialogClosed joins the checked values back and
 * saves them. The static contains lets other code test a stored string without a preference
 * instance.
 */
package com.zalrolia.util.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog lets several entries be checked. The checked entry values are
 * stored as one string joined by the separator (a comma).
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = ",";
	/**
	 * One flag per entry value, index-aligned with getEntryValues; null until the dialog is first
	 * prepared.
	 */
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when value is one of the entries of joinedValues. A null separator means the comma.
	 */
	public static boolean contains(String value, String joinedValues, String separator) {
		if (joinedValues == null) return false;
		// split takes a regular expression, so a separator such as "|" would need escaping.
		for (String v : joinedValues.split(separator == null ? SEPARATOR : separator)) {
			// Only the stored piece is trimmed: contains("b", "a, b", null) is true, but
			// contains(" b", "a,b", null) is false.
			if (v.trim().equals(value)) return true;
		}
		return false;
	}

	/**
	 * Number of non-blank entries in a stored value.
	 */
	public int countSelected(String value) {
		int count = 0;
		if (value != null) {
			for (String v : value.split(SEPARATOR)) {
				// Blank pieces are skipped: "a, ,b" counts 2, and "" counts 0.
				if (!v.trim().isEmpty()) ++count;
			}
		}
		return count;
	}

	/**
	 * Unchecks every entry of the dialog.
	 */
	public void resetChecked() {
		// Swaps in an all-false array of the same length; before the first dialog there is nothing
		// to reset.
		if (checked != null) checked = new boolean[checked.length];
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			// An entry starts checked only when the stored value lists it, so stored values that
			// are no longer entries are left out of the next save.
			checked[i] = contains(values[i].toString(), getValue(), SEPARATOR);
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Records each toggle so that the close handler sees the dialog's final state.
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own handling would store the single clicked entry, so it is not called.
		if (!positiveResult || checked == null) return;
		CharSequence[] values = getEntryValues();
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Joins in entry order, not click order: checks on entries 0 and 2 of a, b, c store
			// "a,c", and no checks store "".
			if (!checked[i]) continue;
			if (joined.length() > 0) joined.append(SEPARATOR);
			joined.append(values[i]);
		}
		String value = joined.toString();
		// The change listener may veto the new value, and then the stored value stays as it was.
		if (callChangeListener(value)) setValue(value);
	}
}
