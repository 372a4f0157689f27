// Stand-in for play-services-maps BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor defaultMarker() {
        // Needs no maps initialisation here.
        return new BitmapDescriptor();
    }
}
