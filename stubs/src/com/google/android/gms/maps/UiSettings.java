// Stand-in for play-services-maps, which no registry here serves: the map's gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mTiltGestures;
    boolean mZoomControls;
    boolean mZoomGestures;

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGestures = enabled;
    }
}
