/*
 * A plain preference that can hold the activity it is shown in; it adds no behaviour of its own.
 */
package com.soltatec.boxintervals.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The session in use; its summary shows the session's name. Settings open the session list from
 * it.
 */
public class SessionPref extends Preference {

	private Activity activity;

	public SessionPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
