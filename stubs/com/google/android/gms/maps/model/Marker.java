// Stand-in for play-services-maps Marker: a marker on the stand-in map, with the map's id for it ("m0", "m1", ...).
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
    }

    public String getId() {
        return id;
    }
}
