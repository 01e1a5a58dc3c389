/*
 * Small replacement for the kankan wheel library, which no registry serves: the numbers from
 * min to max that a WheelView offers, each shown through a format.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.Locale;

public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, "%d");
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	/**
	 * No range check in this stub; kankan returns null for an index outside the items.
	 */
	public String getItemText(int index) {
		return String.format(Locale.US, format, minValue + index);
	}
}
