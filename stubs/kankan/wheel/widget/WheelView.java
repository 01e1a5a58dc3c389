/*
 * Small replacement for the kankan wheel library, which no registry serves: a wheel of the
 * adapter's items, built on the platform's NumberPicker. Items are counted from 0.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends NumberPicker {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItemText(i);
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(items.length - 1);
		setDisplayedValues(items);
		// a wheel stops at its ends unless it is made cyclic
		setWrapSelectorWheel(false);
	}

	public void setCyclic(boolean cyclic) {
		setWrapSelectorWheel(cyclic);
	}

	/**
	 * An out-of-range index is clamped in this stub unless the wheel is cyclic; kankan's wheel
	 * ignores it when not cyclic.
	 */
	public void setCurrentItem(int index) {
		setValue(index);
	}

	public int getCurrentItem() {
		return getValue();
	}
}
