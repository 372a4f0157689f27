package it.fenbetra.mycars.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * implementa TextWatcher per fare l'input di una data con una maschera menzionata
 */

public final class DateMaskWatcher implements TextWatcher {
    //instace vars
    private String current = "";
    private Calendar cal = Calendar.getInstance();
    private EditText editText;
    private String pattern;


    /**
     * Constructor
     *
     * @param editText including mask
     * @param pattern  date pattern
     */
    public DateMaskWatcher(EditText editText, String pattern) {
        this.editText = editText;
        this.pattern = pattern;
    }


    /**
     * @param s     text
     * @param start int
     * @param count int
     * @param after int
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    /**
     * count gives the current input size
     *
     * @param s      text
     * @param start  int
     * @param before int
     * @param count  int
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText below re-enters this callback, and comparing with current stops that recursion.
        if (!s.toString().equals(current)) {
            // Keeps only digits and dots, so the slashes of the mask are dropped before counting.
            String cleanC = s.toString().replaceAll("[^\\d.]", "");
            String cleanP = current.replaceAll("[^\\d.]", "");
            int cl = cleanC.length();
            int sel = cl;

            // Moves the cursor past one slash per completed pair. For example, 4 digits give sel
            // 6, after "dd/mm/", and 8 digits give 10.
            for (int i = 2; i <= cl && i < 6; i += 2)
                sel++;

            // Fixes last "/" typing fix
            if (cleanC.equals(cleanP))
                sel--;

            String clean;

            // Partial input is padded with the tail of pattern. pattern needs at least 8
            // characters or the substrings below throw.
            if (cleanC.length() < 8)
                clean = cleanC + pattern.substring(cleanC.length());

            else {
                //This part makes sure that mask is respected, aka (day cannot be greater than last day allowed)
                int day = Integer.parseInt(cleanC.substring(0, 2));
                int mon = Integer.parseInt(cleanC.substring(2, 4));
                int year = Integer.parseInt(cleanC.substring(4, 8));

                // Clamps month to 1 to 12, year to 1900 to 2100, and day to 1 up to the month's
                // last day.
                mon = mon < 1 ? 1 : mon > 12 ? 12 : mon;
                cal.set(Calendar.MONTH, mon - 1);
                year = year < 1900 ? 1900 : year > 2100 ? 2100 : year;
                cal.set(Calendar.YEAR, year);
                //The input day has to be at least 1 and not greater than the last day allowed
                day = day < 1 ? 1 : (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                clean = String.format(Locale.getDefault(), "%02d%02d%02d", day, mon, year);
            }

            // Inserts slashes after digits 2 and 4, so "31122024" becomes "31/12/2024". Characters
            // past the eighth are dropped.
            clean = String.format("%s/%s/%s", clean.substring(0, 2),
                    clean.substring(2, 4),
                    clean.substring(4, 8));

            // Keeps the selection within 0 and the new text length.
            sel = sel < 0 ? 0 : sel;
            current = clean;
            editText.setText(current);
            editText.setSelection(sel < current.length() ? sel : current.length());
        }
    }


    /**
     * @param s text
     */
    @Override
    public final void afterTextChanged(Editable s) {
    }
}
