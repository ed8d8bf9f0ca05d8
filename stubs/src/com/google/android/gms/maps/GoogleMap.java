// Stand-in for play-services-maps, which no registry here serves. It draws no map: it keeps the
// camera and the markers, and reports camera moves and taps to the listeners that are set.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera fitting and taps use a linear projection, not Mercator.
 */
public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    // A tap this close to a marker, in pixels, hits it.
    private static final int TOUCH_RADIUS = 48;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);

    private OnCameraChangeListener mCameraChangeListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private OnMyLocationChangeListener mMyLocationChangeListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    /**
     * No indoor maps are drawn, so there is nothing to switch.
     */
    public void setIndoorEnabled(boolean enabled) {}

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mBounds != null) {
            LatLng sw = update.mBounds.southwest;
            LatLng ne = update.mBounds.northeast;
            // Fits both spans linearly with no check for a zero-size view; the real map uses
            // Mercator and throws when the map has no size yet.
            double pixelsPerDegree = Math.min(
                (mView.getWidth() - 2 * update.mPadding) / (ne.longitude - sw.longitude),
                (mView.getHeight() - 2 * update.mPadding) / (ne.latitude - sw.latitude));
            mCamera = new CameraPosition(
                new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2),
                (float) (Math.log(pixelsPerDegree * 360 / 256) / Math.log(2)));
        } else {
            mCamera = new CameraPosition(update.mTarget, update.mZoom < 0 ? mCamera.zoom : update.mZoom);
        }
        cameraChanged();
    }

    /**
     * Moves at once and reports the end of the animation once its duration has passed.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        // The callback is called without a null check; the real map accepts a null callback.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFinish();
            }
        }, durationMs);
    }

    public Projection getProjection() {
        return new Projection(mCamera.target, 256 * Math.pow(2, mCamera.zoom) / 360,
            mView.getWidth(), mView.getHeight());
    }

    /**
     * Turning it on reports the device's last known location, if it has one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // This reports only once, at this call; the real map goes on reporting as the device
        // moves.
        if (!enabled || mMyLocationChangeListener == null) return;

        LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                mMyLocationChangeListener.onMyLocationChange(location);
                return;
            }
        }
    }

    void cameraChanged() {
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /**
     * A tap goes to the nearest marker within reach, and to the map when none takes it.
     */
    void tap(int x, int y) {
        Projection projection = getProjection();
        Marker nearest = null;
        double nearestDistance = TOUCH_RADIUS;
        for (Marker marker : mMarkers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        // An unset or false-returning marker listener sends the tap on to the map; the real map
        // keeps such taps for the marker and centres the camera on it.
        if (nearest != null && mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(nearest)) return;
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }
}
