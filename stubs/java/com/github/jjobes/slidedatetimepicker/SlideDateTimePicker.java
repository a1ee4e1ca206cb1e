// Stand-in for SlideDateTimePicker: a dialog (a DialogFragment in the given manager) holding the platform's
// DatePicker and TimePicker, opened at the initial date; OK hands the chosen date to the listener.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
    private final FragmentManager manager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private boolean is24HourTime;

    private SlideDateTimePicker(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * The library's show() throws NullPointerException without a listener; this stub shows the
     * dialog and OK does nothing.
     */
    public void show() {
        PickerDialog d = new PickerDialog();
        d.picker = this;
        d.show(manager, "SlideDateTimePicker");
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager manager) {
            picker = new SlideDateTimePicker(manager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date date) {
            picker.initialDate = date;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.is24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    /** The dialog itself; public with a no-argument constructor as the platform's fragments need. */
    public static class PickerDialog extends DialogFragment {
        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            Context c = b.getContext();
            final DatePicker date = new DatePicker(c);
            final TimePicker time = new TimePicker(c);
            final SlideDateTimeListener listener = picker == null ? null : picker.listener;
            Calendar cal = Calendar.getInstance();
            if (picker != null && picker.initialDate != null) cal.setTime(picker.initialDate);
            date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // Unset means 12-hour here; the library follows the device's 24-hour setting unless
            // setIs24HourTime was called.
            time.setIs24HourView(picker != null && picker.is24HourTime);
            time.setHour(cal.get(Calendar.HOUR_OF_DAY));
            time.setMinute(cal.get(Calendar.MINUTE));
            LinearLayout box = new LinearLayout(c);
            box.setOrientation(LinearLayout.VERTICAL);
            box.addView(date);
            box.addView(time);
            ScrollView scroll = new ScrollView(c);
            scroll.addView(box);
            return b.setView(scroll)
                    .setPositiveButton(android.R.string.ok, (DialogInterface d, int w) -> {
                        if (listener == null) return;
                        Calendar r = Calendar.getInstance();
                        r.clear();
                        r.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute());
                        listener.onDateTimeSet(r.getTime());
                    })
                    .setNegativeButton(android.R.string.cancel, (DialogInterface d, int w) -> {
                        if (listener != null) listener.onDateTimeCancel();
                    })
                    .create();
        }
    }
}
