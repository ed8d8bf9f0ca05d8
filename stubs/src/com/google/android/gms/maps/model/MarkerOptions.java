// Stand-in for play-services-maps, which no registry here serves: the icon and place of a new marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    BitmapDescriptor mIcon;
    LatLng mPosition;

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }
}
