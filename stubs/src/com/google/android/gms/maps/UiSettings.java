// Stand-in for play-services-maps, which no registry here serves. The map it goes with takes no
// gestures of its own, so these switches change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setTiltGesturesEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setZoomGesturesEnabled(boolean enabled) {}
}
