/*
 * Holds one search result for the list and for directions: its marker id, display name, vicinity,
 * map position and distance from the user's last fix.
 */
package it.fenbetra.mycars.Activities.PoI;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private String markerId;
    public String name;
    public String vicinity;
    LatLng location;
    public Float distance;

    Place(String markerId, String name, String vicinity, LatLng location, Float distance) {
        this.markerId = markerId;
        this.name = name;
        this.vicinity = vicinity;
        this.location = location;
        this.distance = distance;
    }
}
