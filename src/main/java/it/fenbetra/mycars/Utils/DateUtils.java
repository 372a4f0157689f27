package it.fenbetra.mycars.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    /**
     * Convertiere Millisekunden in eine Zeichenkette
     *
     * @param userTimestamp Zeitstempel (in Millisekunden), der konvertiert werden soll
     * @param format        Das Format der Ausgangsdaten
     *
     * @return Das konvertierte Datum als Zeichenfolge oder null
     */
    public static String formatMillis(long userTimestamp, String format) {
        // Only a NullPointerException maps to null. An invalid pattern still throws
        // IllegalArgumentException.
        try {
            // erstelle Kalender aus dem Timestamp
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(userTimestamp);
            Date userDate = calendar.getTime();

            // konvertiere das Datum in eine Zeichenkette
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
            return simpleDateFormat.format(userDate);
        } catch (NullPointerException e) {
            return null;
        }
    }


    /**
     * Parst das Datum in Form einer Zeichenkette auf Millisekunden
     *
     * @param timestampInFormat Zeichenfolge zu analysieren
     * @param format            Das Format der Eingangsdaten
     *
     * @return Millisekunden übereinstimmend mit dem eingestellten Datum oder null, wenn das Parsen fehlschlägt
     */
    public static Long parseToMillis(String timestampInFormat, String format) {
        // Any failure, including null or unparseable text, returns null. Parsing uses the device
        // locale, so month names depend on the device language.
        try {
            // erstelle Kalender aus dem String
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(simpleDateFormat.parse(timestampInFormat));

            return calendar.getTimeInMillis();
        } catch (Exception e) {
            return null;
        }
    }
}
