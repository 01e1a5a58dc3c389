/*
 * Opens a two-wheel dialog on the stored "mm:ss" text and converts through seconds both ways. The
 * dialog is closed through the layout's own OK button instead of the dialog's positive button.
 */
package com.soltatec.boxintervals.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.TimeUtils;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A time as minutes and seconds, picked on two wheels. The change listener gets the
 * TimeUtils.formatTime text ("mm:ss"); the value is kept under the preference's key.
 */
public class TimePickerDialogPreference extends DialogPreference {

	private WheelView minutePicker;
	private WheelView secondPicker;

	public TimePickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.time_picker_dialog_pref);
		// the layout's own OK button confirms
		setPositiveButtonText(null);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.tvTitle)).setText(getTitle());

		minutePicker = (WheelView) view.findViewById(R.id.wvMin);
		// Minutes run from 0 to 25; seconds run from 0 to 59, shown with two digits and wrapping
		// around.
		minutePicker.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 25));
		secondPicker = (WheelView) view.findViewById(R.id.wvSec);
		secondPicker.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 59, "%02d"));
		secondPicker.setCyclic(true);

		// A stored "03:05" is 185 seconds, so the dialog opens on minute 3 and second 5.
		int seconds = TimeUtils.parseTime(loadValue());
		minutePicker.setCurrentItem(seconds / 60);
		secondPicker.setCurrentItem(seconds % 60);

		view.findViewById(R.id.bOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onClick with BUTTON_POSITIVE first records the positive button, so the dismiss
				// that follows closes the dialog as confirmed and onDialogClosed gets true.
				// Dismissing alone would count as a cancel.
				TimePickerDialogPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
				getDialog().dismiss();
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Minute 2 and second 30 give 150 seconds, stored as "02:30".
			String value = TimeUtils.formatTime(minutePicker.getCurrentItem() * 60 + secondPicker.getCurrentItem());
			if (callChangeListener(value)) {
				saveValue(value);
			}
		}
	}

	public void saveValue(String value) {
		persistString(value);
	}

	public String loadValue() {
		// With nothing stored, the dialog opens at "00:00".
		return getPersistedString(TimeUtils.formatTime(0));
	}
}
