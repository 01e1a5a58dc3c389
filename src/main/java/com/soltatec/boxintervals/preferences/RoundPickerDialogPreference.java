/*
 * Builds the wheel dialog in code and converts both ways between the one-based stored number and
 * the wheel's zero-based item index.
 */
package com.soltatec.boxintervals.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * The number of rounds, picked on a wheel from 1 to 99. The change listener gets the number as
 * text; the value is kept under the preference's key.
 */
public class RoundPickerDialogPreference extends DialogPreference {

	private WheelView roundsPicker;

	public RoundPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		roundsPicker = new WheelView(getContext(), null);
		roundsPicker.setViewAdapter(new NumericWheelAdapter(getContext(), 1, 99));
		// Item i shows the number i + 1, so a stored "12" opens on item 11, and with nothing
		// stored "1" opens on item 0.
		roundsPicker.setCurrentItem(Integer.parseInt(loadValue()) - 1);
		return roundsPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String value = String.valueOf(roundsPicker.getCurrentItem() + 1);
			// Nothing is saved if the dialog was cancelled or the change listener refuses the
			// value.
			if (callChangeListener(value)) {
				saveValue(value);
			}
		}
	}

	public void saveValue(String value) {
		persistString(value);
	}

	public String loadValue() {
		return getPersistedString("1");
	}
}
