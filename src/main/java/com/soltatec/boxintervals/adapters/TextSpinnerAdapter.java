/*
 * A plain ArrayAdapter under its own name: each item's text comes from ArrayAdapter's own binding
 * into the given row layout.
 */
package com.soltatec.boxintervals.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The session spinner's adapter: one text row per session name.
 */
public class TextSpinnerAdapter<T> extends ArrayAdapter<T> {

	public TextSpinnerAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}
