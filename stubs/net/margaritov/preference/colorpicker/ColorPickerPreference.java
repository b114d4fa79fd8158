// Replacement for net.margaritov.preference.colorpicker.ColorPickerPreference (Android-ColorPickerPreference,
// served by no registry here): a Preference that stores an int colour, shows it as a swatch, and lets the user
// pick one of a few colours in a dialog. The XML default value is "#AARRGGBB" or a colour resource.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference {
	private static final String[] NAMES = { "White", "Red", "Green", "Yellow", "Orange", "Cyan", "Blue", "Magenta", "Grey" };
	private static final int[] COLORS = { 0xffffffff, 0xffff0000, 0xff66ff00, 0xffffe100, 0xffff7c00, 0xff00ffff, 0xff3f7fff, 0xffff00ff, 0xff9e9e9e };

	private int value = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String hex = a.getString(index);
		if (hex != null && hex.startsWith("#")) {
			return Color.parseColor(hex);
		}
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		onColorChanged(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			frame.removeAllViews();
			frame.setVisibility(View.VISIBLE);
			View swatch = new View(getContext());
			int size = (int) (31 * getContext().getResources().getDisplayMetrics().density);
			swatch.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			swatch.setBackgroundColor(value);
			frame.addView(swatch);
		}
	}

	@Override
	protected void onClick() {
		// Offers only the nine named colours of COLORS in a plain list, whereas the library's
		// dialog is a free colour picker.
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setItems(NAMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onColorChanged(COLORS[which]);
					}
				})
				.show();
	}

	/** Stores the colour and shows it. */
	public void onColorChanged(int color) {
		value = color;
		persistInt(color);
		notifyChanged();
	}
}
