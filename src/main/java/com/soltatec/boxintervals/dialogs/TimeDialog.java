/*
 * Lets the user pick a duration on two wheels, minutes 0 to 25 and seconds 0 to 59, starting from
 * a value in seconds. onCreateView builds and positions the wheels from the fields set by
 * newInstance, or from the saved bundle after recreation. OK passes the picked total and the
 * original value to the listener, then dismisses. The listener is held only in a field, so a
 * recreated dialog reports to it only if setListener is called again.
 */
package com.soltatec.boxintervals.dialogs;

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

public class TimeDialog extends DialogFragment {

    private static final String KEY_INIT_VALUE = "initValueKey";
    private static final String KEY_TITLE = "titleKey";
    /**
     * Holds the wheels' unconfirmed position, so recreation restores the user's choice instead of
     * initValue.
     */
    private static final String KEY_CURRENT_TIME = "currentTimeKey";

    public interface OnTimeSetListener {
        void onTimeSet(int secondsTime, int initValue);
    }

    private WheelView secondsWheel;
    private WheelView minutesWheel;

    private int initValue;
    private String title;

    private OnTimeSetListener listener;

    /**
     * Fields are set directly rather than as arguments; title and initValue survive recreation
     * only through onSaveInstanceState.
     */
    public static TimeDialog newInstance(String title, int initValue, OnTimeSetListener listener) {
        TimeDialog dialog = new TimeDialog();
        dialog.title = title;
        dialog.initValue = initValue;
        dialog.listener = listener;
        return dialog;
    }

    public TimeDialog() {
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.time_picker_dialog_pref, container, false);

        getDialog().getWindow().getAttributes().dimAmount = 0.8f;
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // After a restore this differs from initValue: the wheels show the in-progress choice,
        // while the listener still receives the original value.
        int initSeconds;
        if (savedState != null) {
            initValue = savedState.getInt(KEY_INIT_VALUE);
            title = savedState.getString(KEY_TITLE);
            initSeconds = savedState.getInt(KEY_CURRENT_TIME);
        } else {
            initSeconds = initValue;
        }

        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);

        minutesWheel = (WheelView) view.findViewById(R.id.wvMin);
        minutesWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 25));

        secondsWheel = (WheelView) view.findViewById(R.id.wvSec);
        secondsWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 59, "%02d"));
        // Cyclic wrapping from 59 back to 00 leaves the minutes wheel unchanged, since nothing
        // links the two wheels.
        secondsWheel.setCyclic(true);

        // formatted time is "minutes:seconds"
        String[] minutesAndSeconds = TimeUtils.formatTime(initSeconds).split(":");
        // Both adapters start at 0, so each parsed number is used directly as the item index.
        minutesWheel.setCurrentItem(Integer.parseInt(minutesAndSeconds[0]));
        secondsWheel.setCurrentItem(Integer.parseInt(minutesAndSeconds[1]));

        view.findViewById(R.id.bOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onTimeSet(getTimeSeconds(), initValue);
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_INIT_VALUE, initValue);
        outState.putString(KEY_TITLE, title);
        // Saves -1 if the wheels were never built.
        outState.putInt(KEY_CURRENT_TIME, getTimeSeconds());
        super.onSaveInstanceState(outState);
    }

    public void setListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    /**
     * Gives -1 before onCreateView; otherwise minutes times 60 plus seconds, e.g. items 2 and 5
     * give 125.
     */
    public int getTimeSeconds() {
        return minutesWheel != null && secondsWheel != null ? minutesWheel.getCurrentItem() * 60 +
                secondsWheel.getCurrentItem() : -1;
    }
}
