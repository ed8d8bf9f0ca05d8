/*
 * Hosts a Google MapView inside a FrameLayout, puts one marker per activity on it, and shows an
 * activity card above the map when a marker is tapped. The host must forward its lifecycle calls
 * to the forwarding methods, call setMainActivity before the map's first camera change, and call
 * loadMap to start the asynchronous map load. Activities given to addMarkers before the map is
 * ready are held in mActivities and placed in onMapReady. The first camera change frames Sweden,
 * listens once for the user's location and asks MainActivity for location permission. A marker tap
 * fills the card, waits for a layout pass to learn its height, pans the map and fades the card in
 * when the pan ends.
 */
package se.zenratix.app.view;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import se.zenratix.app.R;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.model.Activity;
import se.zenratix.app.utils.UserHandler;

public class ActivitiesMapView extends FrameLayout implements OnMapReadyCallback,
    GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
    GoogleMap.OnMyLocationChangeListener, GoogleMap.CancelableCallback,
    ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnActivitiesMapActionListener {
        public void onActivityClick(int postId);
    }

    private MainActivity mMainActivity;
    private OnActivitiesMapActionListener mListener;

    private MapView mMapView;
    private GoogleMap mMap;
    private Activity[] mActivities;
    private boolean mDidLoadMap;

    /**
     * South-west and north-east corners of the box that onCameraChange frames on the first camera
     * change.
     */
    private final LatLng mSwedenSouthWest = new LatLng(55.266598, 10.618286);
    private final LatLng mSwedenNorthEast = new LatLng(69.056785, 24.183655);

    private View mActivityTeaserWrapper;
    private ActivityTeaserView mActivityTeaserView;
    private Marker mCurrentClickedMarker;
    private LatLng mTargetLatLng;

    /**
     * Created with the view, so it posts to the thread that constructed it.
     */
    private Handler mHandler = new Handler();
    /**
     * Clears the location listener that onCameraChange installs; posted 2000 ms after onMapReady,
     * which has already set mMap, and cancelled in onDestroy.
     */
    private Runnable mStopUserLocationPan = new Runnable() {
        @Override
        public void run() {
            mMap.setOnMyLocationChangeListener(null);
        }
    };

    /**
     * Links each marker placed by addMarkers to its activity; cleared together with the map, so
     * lookups for removed markers return null.
     */
    private HashMap<Marker, Activity> mMarkerInfo = new HashMap<>();

    /**
     * Given to MainActivity.requestLocationPermission; turns the map's my-location layer on or off
     * depending on the answer.
     */
    private MainActivity.OnLocationPermissionListener mLocationPermissionListener = new MainActivity.OnLocationPermissionListener() {
        @Override
        public void onGranted() {
            mMap.setMyLocationEnabled(true);
        }

        @Override
        public void onDenied() {
            mMap.setMyLocationEnabled(false);
        }
    };

    private OnClickListener mInfoWindowCloseListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            hideInfoWindow();
        }
    };

    /**
     * The card holds this listener only while a marker is selected: onMarkerClick sets it and
     * setCurrentMarkerIcon removes it again.
     */
    private OnClickListener mInfoWindowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null && mCurrentClickedMarker != null) {
                Activity activity = mMarkerInfo.get(mCurrentClickedMarker);
                mListener.onActivityClick(activity.post_id);
            }
        }
    };

    public ActivitiesMapView(Context context) {
        super(context);
        init();
    }

    public ActivitiesMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActivitiesMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.activities_map, this);

        mDidLoadMap = false;
        // Built in code and added to the container at the end of init; it needs onCreate forwarded
        // from the host before the map is used.
        mMapView = new MapView(getContext());

        // Info window
        mActivityTeaserView = (ActivityTeaserView) findViewById(R.id.activity_info_window);
        mActivityTeaserView.setBackgroundStyle(ActivityTeaserView.BACKGROUND_STYLE_SHADOW);
        mActivityTeaserView.setClickable(false);

        mActivityTeaserWrapper = findViewById(R.id.activity_info_window_wrapper);
        // The card is hidden by alpha, not by visibility, so later fades can animate it.
        mActivityTeaserWrapper.setAlpha(0f);

        View infoWindowCloseButton = findViewById(R.id.activity_info_window_close);
        infoWindowCloseButton.setOnClickListener(mInfoWindowCloseListener);

        ViewGroup mapContainer = (ViewGroup)findViewById(R.id.activities_map_container);
        mapContainer.addView(mMapView);
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    public void loadMap() {
        // The flag keeps repeated calls from requesting the map more than once.
        if (!mDidLoadMap) {
            mDidLoadMap = true;
            mMapView.getMapAsync(this);
        }
    }

    public void setOnActivitiesMapActionListener(OnActivitiesMapActionListener listener) {
        mListener = listener;
    }

    /**
     * This and the following methods pass host lifecycle calls through to the embedded MapView.
     */
    public void onCreate(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
    }

    public void onResume() {
        mMapView.onResume();
    }

    public void onPause() {
        mMapView.onPause();
    }

    public void onLowMemory() {
        mMapView.onLowMemory();
    }

    public void onDestroy() {
        mMapView.onDestroy();
        // Drops the pending timer so it cannot touch the map after destruction.
        mHandler.removeCallbacks(mStopUserLocationPan);
    }

    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Before the map exists the array is only stored for onMapReady; after that, every call
     * replaces all markers with new ones.
     */
    public void addMarkers(Activity[] activities) {
        if (mMap == null) {
            mActivities = activities;
        } else {
            // Cleared so the stored array is not placed a second time.
            mActivities = null;
            // The selected marker goes with the old markers, so its card is closed first.
            hideInfoWindow();
            // Removes every marker from the map; mMarkerInfo is emptied next, so no key outlives
            // its marker.
            mMap.clear();
            mMarkerInfo.clear();

            if (activities != null) {
                Marker marker;
                // Both icons and both option objects are built once per call; only the position
                // changes before each addMarker.
                BitmapDescriptor normalIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_marker);
                BitmapDescriptor grayIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_gray);

                MarkerOptions options = new MarkerOptions();
                options.icon(normalIcon);

                MarkerOptions grayOptions = new MarkerOptions();
                grayOptions.icon(grayIcon);

                LatLng latLng;

                for(Activity activity : activities) {
                    // Coordinates come in as strings; a value Double.valueOf cannot parse throws
                    // NumberFormatException and ends the loop, leaving the markers added so far.
                    latLng = new LatLng(Double.valueOf(activity.fields.location.lat), Double.valueOf(activity.fields.location.lng));

                    // Locked activities get a gray marker only for signed-out users, the same rule
                    // setCurrentMarkerIcon uses.
                    if (activity.fields.locked && !UserHandler.isSignedIn()) {
                        grayOptions.position(latLng);
                        marker = mMap.addMarker(grayOptions);
                    } else {
                        options.position(latLng);
                        marker = mMap.addMarker(options);
                    }

                    mMarkerInfo.put(marker, activity);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map, registers this view for camera, marker and map clicks, starts the
        // 2-second location timer and places any markers that arrived early.
        mMap = googleMap;
        mMap.setIndoorEnabled(false);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mHandler.postDelayed(mStopUserLocationPan, 2000);

        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);

        if (mActivities != null) {
            addMarkers(mActivities);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Unregisters first, so only the first location fix moves the camera, at zoom 9.
        mMap.setOnMyLocationChangeListener(null);
        float zoom = 9;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), zoom);
        mMap.moveCamera(cameraUpdate);
    }

    @Override
    public void onCameraChange(CameraPosition pos) {
        // Removed on the first call, so the framing runs once and the camera moves made here do
        // not trigger it again; mMainActivity must already be set.
        mMap.setOnCameraChangeListener(null);
        int padding = 100;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(mSwedenSouthWest, mSwedenNorthEast), padding);
        mMap.moveCamera(cameraUpdate);
        mMap.setOnMyLocationChangeListener(this);
        mMainActivity.requestLocationPermission(mLocationPermissionListener);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Activity activity = mMarkerInfo.get(marker);
        if (activity == null) {
            return false;
        }

        // Registered before the card gets its new content, so the layout pass that follows
        // produces the card height onGlobalLayout needs.
        mActivityTeaserView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mTargetLatLng = marker.getPosition();
        openActivityListItem(activity);
        // Restores the previous marker's icon and clears its selection before this marker turns
        // black and becomes the selected one.
        setCurrentMarkerIcon();
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_black));
        mCurrentClickedMarker = marker;
        mActivityTeaserView.setOnClickListener(mInfoWindowClickListener);
        mActivityTeaserView.setClickable(true);

        return true;
    }

    private void openActivityListItem(Activity activity) {
        mActivityTeaserView.setActivity(activity);
        mActivityTeaserView.setDividerVisibility(View.GONE);
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters first, so each tap causes one pan.
        removeInfoWindowGlobalLayout();

        Projection projection = mMap.getProjection();
        Point point = projection.toScreenLocation(mTargetLatLng);
        // Example: a card 300 px tall and a marker at y = 800 give a target of y = 950; centring
        // there places the marker 150 px above the screen centre.
        point.y = point.y + mActivityTeaserView.getHeight() / 2;
        LatLng toLatLng = projection.fromScreenLocation(point);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(toLatLng);

        int duration = 400;
        // Passing this makes onFinish or onCancel run when the 400 ms pan ends.
        mMap.animateCamera(cameraUpdate, duration, this);
    }

    @Override
    public void onFinish() {
        // Fades the card in once the pan completes.
        mActivityTeaserWrapper.clearAnimation();
        mActivityTeaserWrapper.animate().alpha(1f).start();
    }

    @Override
    public void onCancel() {
        // A cancelled pan fades the card out instead.
        mActivityTeaserWrapper.clearAnimation();
        mActivityTeaserWrapper.animate().alpha(0f).start();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideInfoWindow();
    }

    private void removeInfoWindowGlobalLayout() {
        ViewTreeObserver observer = mActivityTeaserView.getViewTreeObserver();

        // removeGlobalOnLayoutListener is the method name used before API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(this);
        } else {
            observer.removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Drops any pending layout pan, fades the card out and returns the selected marker to its
     * normal icon.
     */
    private void hideInfoWindow() {
        removeInfoWindowGlobalLayout();

        mActivityTeaserWrapper.clearAnimation();
        mActivityTeaserWrapper.animate().alpha(0f).start();
        setCurrentMarkerIcon();
    }

    private void setCurrentMarkerIcon() {
        // Does nothing when no marker is selected; otherwise it restores the icon by the same
        // locked rule as addMarkers and makes the card unclickable.
        if (mCurrentClickedMarker != null) {
            Activity activity = mMarkerInfo.get(mCurrentClickedMarker);
            boolean locked = activity.fields.locked && !UserHandler.isSignedIn();
            int markerIconDrawableId = locked ? R.drawable.icon_marker_gray : R.drawable.icon_marker;

            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(markerIconDrawableId);

            mCurrentClickedMarker.setIcon(icon);
            mCurrentClickedMarker = null;
            mActivityTeaserView.setOnClickListener(null);
            mActivityTeaserView.setClickable(false);
        }
    }
}
