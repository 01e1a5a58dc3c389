/*
 * Adds a button to the time preference's row and forwards its clicks to whatever listener was set.
 */
package com.soltatec.boxintervals.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.soltatec.boxintervals.R;

/**
 * The round time, whose row also has a button (set by setClickListener) for the per-round times.
 */
public class RoundTimePref extends TimePickerDialogPreference {

	private View.OnClickListener clickListener;

	public RoundTimePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.round_time_pref_button);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Set on every bind, because the row's views can be made anew; a listener set later takes
		// effect on the next bind.
		view.findViewById(R.id.bCustomRounds).setOnClickListener(clickListener);
	}
}
