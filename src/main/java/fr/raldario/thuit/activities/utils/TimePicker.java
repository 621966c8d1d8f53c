/*
 * Wraps a TimePickerDialog in a DialogFragment, opening it at the hour and minute of a Date taken
 * from the arguments. The chosen time is reported to the listener given to setCallBack, which must
 * be set before the dialog is created. The 12- or 24-hour display follows the device setting.
 */
package fr.raldario.thuit.activities.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePicker extends DialogFragment {
    public Date                                           date;
    public static final String                            TIME  = "time";
    TimePickerDialog.OnTimeSetListener ontimeSet;

    public static TimePicker newInstance() {
        TimePicker picker = new TimePicker();
        Bundle bundle = new Bundle();
        // With no date given, the picker opens at the time of creation.
        bundle.putSerializable(TIME, new Date());
        picker.setArguments(bundle);
        return picker;
    }

    public static TimePicker newInstance(Date date) {
        TimePicker picker = new TimePicker();
        Bundle bundle = new Bundle();
        bundle.putSerializable(TIME, date);
        picker.setArguments(bundle);
        return picker;
    }

    public void setCallBack(TimePickerDialog.OnTimeSetListener ontimeSet) {
        this.ontimeSet = ontimeSet;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // setArguments is overridden to cache the date in the field; the literal "time" equals
        // TIME, and a null bundle would throw here.
        date = (Date) args.get("time");
    }

    @Override public Dialog onCreateDialog(Bundle bundle) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Only HOUR_OF_DAY and MINUTE are read from the date, so its day is ignored.
        return new TimePickerDialog(getActivity(), ontimeSet, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }
}
