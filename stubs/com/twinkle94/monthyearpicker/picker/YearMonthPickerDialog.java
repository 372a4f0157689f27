// Stand-in for twinkle94 monthyearpicker 0.0.1 (com.github.twinkle942910:monthyearpicker), not served here:
// a dialog with a month and a year wheel that hands the chosen pair to the listener.
package com.twinkle94.monthyearpicker.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class YearMonthPickerDialog {

    /** Called with the year and the 0-based month (Calendar.MONTH) picked. */
    public interface OnDateSetListener {
        void onYearMonthSet(int year, int month);
    }

    private final AlertDialog mDialog;

    public YearMonthPickerDialog(Context context, final OnDateSetListener listener) {
        Calendar now = Calendar.getInstance();
        final NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getMonths(), 12));
        monthPicker.setValue(now.get(Calendar.MONTH));
        final NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(now.get(Calendar.YEAR) + 50);
        yearPicker.setValue(now.get(Calendar.YEAR));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(monthPicker);
        layout.addView(yearPicker);
        mDialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onYearMonthSet(yearPicker.getValue(), monthPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
