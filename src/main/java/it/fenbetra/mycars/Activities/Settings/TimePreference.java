/*
 * Provides a preference that stores a time of day as epoch milliseconds. A click opens a 24-hour
 * picker preset to the saved hour and minute, or to 12:00 if nothing has been saved yet. Picking a
 * time saves today's date with the chosen hour and minute. The calendar field is shared: onClick
 * creates it, and the listener later writes into it, so the listener assumes a click has already
 * happened.
 */
package it.fenbetra.mycars.Activities.Settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

public class TimePreference extends Preference {
    private Calendar calendar;
    /**
     * Keeps the date and milliseconds from when the picker opened and sets seconds to 0. For
     * example, choosing 18:05 stores today at 18:05:00 plus leftover milliseconds.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = (timePicker, hour, minute) -> {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        TimePreference.this.persistLong(calendar.getTimeInMillis());
    };

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onClick() {
        super.onClick();
        // The default is today at 12:00. getPersistedLong returns it when nothing is stored, so
        // the picker then opens at 12:00.
        this.calendar = Calendar.getInstance();
        this.calendar.set(Calendar.HOUR_OF_DAY, 12);
        this.calendar.set(Calendar.MINUTE, 0);
        Calendar persistedTime = Calendar.getInstance();
        persistedTime.setTimeInMillis(this.getPersistedLong(calendar.getTimeInMillis()));
        // Only hour and minute are taken from the stored value, and its date is ignored. For
        // example, a stored 07:30 from any day presets the picker to 07:30.
        this.calendar.set(Calendar.HOUR_OF_DAY, persistedTime.get(Calendar.HOUR_OF_DAY));
        this.calendar.set(Calendar.MINUTE, persistedTime.get(Calendar.MINUTE));
        TimePickerDialog dialog = new TimePickerDialog(this.getContext(), this.timeSetListener, this.calendar.get(Calendar.HOUR_OF_DAY), this.calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }
}
