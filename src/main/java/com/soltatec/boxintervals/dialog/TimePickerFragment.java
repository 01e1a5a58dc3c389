/*
 * Shows a frameless dialog with a minute wheel and a second wheel, starting from a time given in
 * seconds. On OK it reports the chosen total seconds, together with the starting value, to a
 * listener. Title, start value and current selection survive recreation through the saved bundle.
 * The listener does not, so a recreated fragment needs setListener before OK is pressed.
 */
package com.soltatec.boxintervals.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.TimeUtils;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * The dialog fragment to pick a time as minutes and seconds.
 */
public class TimePickerFragment extends DialogFragment {

	private WheelView minutePicker;
	private WheelView secondPicker;

	/**
	 * Seconds passed to newInstance; handed back unchanged to the listener alongside the new
	 * value.
	 */
	private int initValue;
	private String title;
	private OnTimeSetListener listener;

	/**
	 * The callback interface used to pass time back to the caller.
	 */
	public interface OnTimeSetListener {
		/**
		 * @param seconds
		 *            The selected time in seconds.
		 * @param initValue
		 *            The initial value the dialog was created with.
		 */
		void onTimeSet(int seconds, int initValue);
	}

	/**
	 * Sets fields directly rather than through arguments, which is why onSaveInstanceState has to
	 * store them.
	 */
	public static TimePickerFragment newInstance(String title, int defaultValue, OnTimeSetListener listener) {
		TimePickerFragment pickerFragment = new TimePickerFragment();
		pickerFragment.title = title;
		pickerFragment.initValue = defaultValue;
		pickerFragment.listener = listener;
		return pickerFragment;
	}

	public TimePickerFragment() {
		setStyle(STYLE_NO_FRAME, getTheme());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.time_picker_dialog_pref, container, false);

		getDialog().getWindow().getAttributes().dimAmount = 0.8f;
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		int time = initValue;
		// After recreation the bundle overrides the field values, and the wheels restart at the
		// last selection rather than at the original value.
		if (savedInstanceState != null) {
			initValue = savedInstanceState.getInt("initValueKey");
			title = savedInstanceState.getString("titleKey");
			time = savedInstanceState.getInt("currentTimeKey");
		}

		TextView t = (TextView) mView.findViewById(R.id.tvTitle);
		t.setText(title);

		minutePicker = (WheelView) mView.findViewById(R.id.wvMin);
		// The minute wheel offers 0 to 25; the seconds wheel below offers 0 to 59, wraps around
		// and shows two digits.
		NumericWheelAdapter minutesAdapter = new NumericWheelAdapter(getActivity(), 0, 25);
		minutePicker.setViewAdapter(minutesAdapter);

		secondPicker = (WheelView) mView.findViewById(R.id.wvSec);
		NumericWheelAdapter secondsAdapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
		secondPicker.setViewAdapter(secondsAdapter);
		secondPicker.setCyclic(true);

		// Expects formatTime to give minutes and seconds separated by a colon; e.g. "2:05" selects
		// minute item 2 and second item 5.
		String sCurrentTime = TimeUtils.formatTime(time);
		String[] sTime = sCurrentTime.split(":");

		minutePicker.setCurrentItem(Integer.parseInt(sTime[0]));
		secondPicker.setCurrentItem(Integer.parseInt(sTime[1]));

		// set button click listener for OK button
		View b = mView.findViewById(R.id.bOk);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onTimeSet(getTotalSeconds(), initValue);
				getDialog().dismiss();
			}
		});

		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("initValueKey", initValue);
		outState.putString("titleKey", title);
		outState.putInt("currentTimeKey", getTotalSeconds());
		super.onSaveInstanceState(outState);
	}

	public void setListener(OnTimeSetListener listener) {
		this.listener = listener;
	}

	/**
	 * Recombines the wheels, e.g. items 2 and 5 give 2 * 60 + 5 = 125; returns -1 before
	 * onCreateView has set up the wheels.
	 */
	public int getTotalSeconds() {
		if (minutePicker == null || secondPicker == null) {
			return -1;
		} else {
			return minutePicker.getCurrentItem() * 60 + secondPicker.getCurrentItem();
		}
	}
}
