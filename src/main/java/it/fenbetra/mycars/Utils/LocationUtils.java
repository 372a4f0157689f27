package it.fenbetra.mycars.Utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.Locale;

public final class LocationUtils {
    /**
     * 2 minutes in milliseconds, 120000.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Bestimmt, ob eine neue Position besser ist als eine alte
     *
     * @param location      Neue Ortsinformation
     * @param currentLocation Ältere Standortinformationen
     *
     * @return true, wenn die neue Ortsangabe besser ist, um die alte zu ersetzen, sonst false
     */
    public static boolean isBetterLocation(Location location, Location currentLocation) {
        if (currentLocation == null)
            return true; // a new location is always better than no location

        // check whether the new location is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // if it's been more than two minutes since the old location, using a new one is always better
        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            // if the new one is significantly older, we're certainly not returning a new one
            return false;

        // whether the new location ist more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // More than 200 m worse than the current fix.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // whether the providers are the same
        boolean isFromSameProvider = equalProviders(location.getProvider(), currentLocation.getProvider());

        // determining the quality
        // a new location ist better if it's more accurate
        // a new location is better if it's newer and not less accurate
        // a new location is better if it's newer, not significantly less accurate and from the same provider
        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Prüft, ob die beiden Provider gleich sind
     *
     * @param provider1 Der erste Provider
     * @param provider2 Der zweite Provider
     *
     * @return typ:boolean true, wenn sie gleich sind
     */
    private static boolean equalProviders(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null)
            return provider2 == null;
        return provider1.equals(provider2);
    }


    /**
     * Stoppt Updates vom LocationManager
     *
     * @param locationManager  Der LocationManager
     * @param locationListener Der LocationListener
     */
    public static void stopUpdates(LocationManager locationManager, LocationListener locationListener) {
        // check whether the locationManager exists
        if (locationManager != null) {
            try {
                // A missing permission is logged and swallowed, so callers see no exception.
                locationManager.removeUpdates(locationListener);

            } catch (SecurityException e) {
                Log.e("SecurityException", "Localization permission not granted");
            }
        }
    }


    /**
     * Formatiert einen Abstand für die Anzeige
     *
     * @param distance Der Abstand in Metern
     *
     * @return Eine Zeichenkette in der nächsten Metereinheit
     */
    public static String formatDistance(float distance) {
        // meters for anything not at least 1000, NaN included
        if (!(distance >= 1000)) {
            // Truncates rather than rounds, so 999.9 gives "999 m". Negative values also stay in
            // meters.
            int distanceInMeter = (int) distance;
            return String.format(Locale.US, "%d m", distanceInMeter);

        } else {
            // 1500 gives "1.5 km" and 2000 gives "2 km". %.1f rounds, so 1999 gives "2.0 km".
            float distanceInKm = distance / 1000f;
            int distanceInKmAsInt = (int) distanceInKm;

            // if .0, show int value
            if (distanceInKm == distanceInKmAsInt)
                return String.format(Locale.US, "%d km", distanceInKmAsInt);
            else return String.format(Locale.US, "%.1f km", distanceInKm);
        }
    }
}
