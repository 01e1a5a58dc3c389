/*
 * Binds each row straight from the cursor at its adapter position, so the cursor's order is the
 * list order and its count is the item count. The adapter only reads the cursor. bindRound swaps
 * in a new cursor and redraws every row, and the two selection fields feed the colouring in
 * onBindViewHolder. Clicks go from each holder to the shared listener along with the row's
 * position; they never pass through the adapter.
 */
package com.soltatec.boxintervals.adapters;

import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.TimeUtils;

/**
 * Rows of a rounds cursor (number_rounds order): round number, round time and rest time. Taps on
 * the times go to the listener; setSelectedRound marks the current round's time or its rest.
 */
public class RoundsCursorAdapter extends RecyclerView.Adapter<RoundsCursorAdapter.RoundViewHolder> {

	/**
	 * May be null, which shows an empty list; the adapter never closes it.
	 */
	private Cursor cursor;
	private final RoundViewHolder.OnRoundClickListener listener;
	private final int layout;
	/**
	 * 0 until setSelectedRound is called, which marks no row as long as round numbers start at 1.
	 */
	private int selectedRound;
	private boolean selectedRest;

	public RoundsCursorAdapter(Cursor cursor, RoundViewHolder.OnRoundClickListener listener) {
		this(cursor, listener, R.layout.custom_round_menu_item);
	}

	public RoundsCursorAdapter(Cursor cursor, RoundViewHolder.OnRoundClickListener listener, int layout) {
		this.cursor = cursor;
		this.listener = listener;
		this.layout = layout;
	}

	/**
	 * The old cursor is not closed here; whoever passed it in keeps owning it.
	 */
	public void bindRound(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Marks the round with this one-based number, or the rest after it.
	 */
	public void setSelectedRound(int round, boolean resting) {
		selectedRound = round;
		selectedRest = resting;
		notifyDataSetChanged();
	}

	@Override
	public RoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new RoundViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(RoundViewHolder holder, int position) {
		// The one shared cursor must be moved before each read, because rows bind in any order.
		cursor.moveToPosition(position);
		int number = cursor.getInt(cursor.getColumnIndex("number_rounds"));
		View itemView = holder.itemView;
		holder.number.setText(itemView.getContext().getString(R.string.round) + number);
		holder.roundTime.setText(itemView.getContext().getString(R.string.work)
				+ TimeUtils.formatTime(cursor.getInt(cursor.getColumnIndex("round_time"))));
		holder.restTime.setText(itemView.getContext().getString(R.string.rest)
				+ TimeUtils.formatTime(cursor.getInt(cursor.getColumnIndex("rest_time"))));
		// Only the matching round is coloured, and only one of its two cells: round 2 with resting
		// false paints its work cell, and with true paints its rest cell. Every other cell is
		// reset to transparent, because holders are reused.
		boolean selected = number == selectedRound;
		holder.roundTime.setBackgroundColor(selected && !selectedRest
				? ContextCompat.getColor(itemView.getContext(), R.color.work) : Color.TRANSPARENT);
		holder.restTime.setBackgroundColor(selected && selectedRest
				? ContextCompat.getColor(itemView.getContext(), R.color.rest) : Color.TRANSPARENT);
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	public static class RoundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public interface OnRoundClickListener {
			void onRoundClick(View view, int position);

			void onRestClick(View view, int position);
		}

		final TextView number;
		final TextView roundTime;
		final TextView restTime;
		private final OnRoundClickListener listener;

		RoundViewHolder(View view, OnRoundClickListener listener) {
			super(view);
			this.listener = listener;
			number = (TextView) view.findViewById(R.id.tvRoundNumber);
			roundTime = (TextView) view.findViewById(R.id.tvRoundTime);
			restTime = (TextView) view.findViewById(R.id.tvRoundRest);
			// A null listener leaves both cells without click handling, so onClick never runs with
			// a null listener.
			if (listener != null) {
				roundTime.setOnClickListener(this);
				restTime.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View view) {
			if (view == roundTime) {
				// getAdapterPosition can be RecyclerView.NO_POSITION while the list is changing;
				// it is passed on as it is.
				listener.onRoundClick(view, getAdapterPosition());
			} else {
				listener.onRestClick(view, getAdapterPosition());
			}
		}
	}
}
