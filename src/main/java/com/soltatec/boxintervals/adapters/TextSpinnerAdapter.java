package com.soltatec.boxintervals.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltatec.boxintervals.R;

import java.util.List;

/**
 * The session spinner's adapter: the chosen session is shown in the timer screen's text colour,
 * readable on its dark backgrounds.
 */
public class TextSpinnerAdapter<T> extends ArrayAdapter<T> {

	public TextSpinnerAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTextColor(ContextCompat.getColor(getContext(), R.color.text));
		return view;
	}
}
