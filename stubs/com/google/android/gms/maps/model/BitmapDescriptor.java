// Stand-in for play-services-maps BitmapDescriptor: names a marker image (the stand-in map draws none).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {}
}
