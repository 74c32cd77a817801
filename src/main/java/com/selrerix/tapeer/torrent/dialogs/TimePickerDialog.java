/*
 * Wraps the framework time picker in a DialogFragment. newInstance keeps the listener in a field
 * and the start time in the arguments. onCreateDialog builds the picker from those arguments and
 * forwards the chosen hour and minute.
 */
package com.selrerix.tapeer.torrent.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker for the schedule's start and end, shown from the framework preference screen. The
 * picked hour (0-23) and minute go to the listener.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private OnTimeSetListener listener;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hour, int minute) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        // The start time goes into the arguments, which the fragment keeps across recreation, so a
        // recreated picker still opens at the same hour and minute.
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework dialog's own listener is an adapter: it drops the TimePicker view and
        // passes on only hourOfDay and minute.
        return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // A picker restored after the screen was recreated has no listener.
                if (listener != null)
                    listener.onTimeSet(hourOfDay, minute);
            }
        }, getArguments().getInt("hour"), getArguments().getInt("minute"), DateFormat.is24HourFormat(getActivity()));
    }
}
