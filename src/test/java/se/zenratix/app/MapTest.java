/*
 * Tests the map mode of the activities screen: marker icons, the info card a marker tap shows,
 * filtering while a marker is selected, and how the camera reacts to the location permission
 * result. openMap must run first, because it stores the MainActivity and the ActivitiesMapView in
 * the fields that every helper reads. The helpers read the view's private mMarkerInfo and mMap by
 * name through field. They tap by sending raw touch events at screen points taken from the map's
 * own projection.
 */
package se.zenratix.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import se.zenratix.app.activities.ActivityActivity;
import se.zenratix.app.activities.MainActivity;
import se.zenratix.app.model.Activity;
import se.zenratix.app.utils.ApiHandler;
import se.zenratix.app.view.ActivitiesMapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends ApiTestCase {
    /**
     * Both location permissions, passed together both to the grant and to the permission result.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };

    private MainActivity mActivity;
    private ActivitiesMapView mMapView;

    /**
     * Opens the activities fragment and waits for its data. It then clicks the second action bar
     * button, after which the map view is found as the parent of the map container.
     */
    private void openMap() {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        mActivity.openFragment("activities");
        waitFor(() -> ApiHandler.getActivities() != null);
        ((ViewGroup) mActivity.findViewById(R.id.action_bar_buttons)).getChildAt(1).performClick();
        animate(mActivity);
        mMapView = (ActivitiesMapView) mActivity.findViewById(R.id.activities_map_container).getParent();
    }

    /**
     * Scans the view's marker-to-activity map for the activity with the given post_id. An unknown
     * id fails the test with that id as the message.
     */
    private Marker marker(int postId) {
        Map<Marker, Activity> markers = field(mMapView, "mMarkerInfo");
        for (Map.Entry<Marker, Activity> entry : markers.entrySet()) {
            if (entry.getValue().post_id == postId) return entry.getKey();
        }
        throw new AssertionError(postId);
    }

    /**
     * Reads the drawable resource id behind a marker's icon through two private fields: mIcon on
     * the marker, then mResourceId on that icon.
     */
    private static int icon(Marker marker) {
        return field(field(marker, "mIcon"), "mResourceId");
    }

    /**
     * Converts a coordinate to a pixel position with the view's own GoogleMap projection, so taps
     * and camera checks follow the map's current camera.
     */
    private Point onScreen(LatLng latLng) {
        return ((GoogleMap) field(mMapView, "mMap")).getProjection().toScreenLocation(latLng);
    }

    /**
     * A down event and an up event at the same point and time make one tap on the first child of
     * the map container. animate runs afterwards, so the alpha checks that follow read the card's
     * end values.
     */
    private void tap(Point point) {
        View map = ((ViewGroup) mActivity.findViewById(R.id.activities_map_container)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
        animate(mActivity);
    }

    @Test
    public void markerTapShowsCardThatOpensActivity() {
        openMap();
        // Five markers at start, with 101 and 102 drawn with different icons. The card begins
        // fully transparent.
        assertEquals(5, ((Map<?, ?>) field(mMapView, "mMarkerInfo")).size());
        assertEquals(R.drawable.icon_marker, icon(marker(101)));
        assertEquals(R.drawable.icon_marker_gray, icon(marker(102)));
        View card = mActivity.findViewById(R.id.activity_info_window_wrapper);
        assertEquals(0f, card.getAlpha(), 0);

        // Tapping marker 101 must show the card, switch that marker to the black icon and fill the
        // card with that activity's title.
        tap(onScreen(marker(101).getPosition()));
        assertEquals(1f, card.getAlpha(), 0);
        assertEquals(R.drawable.icon_marker_black, icon(marker(101)));
        assertEquals("Vårvandring i Tyresta",
            ((TextView) card.findViewById(R.id.activity_list_item_title)).getText().toString());

        // While the card is visible, clicking it starts ActivityActivity.
        mActivity.findViewById(R.id.activity_info_window).performClick();
        assertEquals(ActivityActivity.class.getName(),
            shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // A tap at (5, 5) must hide the card and restore marker 101's normal icon. It must also
        // make the card unclickable, so a hidden card can't be tapped.
        tap(new Point(5, 5));
        assertEquals(0f, card.getAlpha(), 0);
        assertEquals(R.drawable.icon_marker, icon(marker(101)));
        assertFalse(mActivity.findViewById(R.id.activity_info_window).isClickable());
    }

    @Test
    public void filterWhileMarkerSelectedClosesCard() {
        openMap();
        tap(onScreen(marker(101).getPosition()));
        View card = mActivity.findViewById(R.id.activity_info_window_wrapper);
        assertEquals(1f, card.getAlpha(), 0);

        // Picks the second choice in the dropdown dialog, which leaves two markers. The open card
        // must close even though the filter replaced the marker set under it.
        mActivity.findViewById(R.id.activities_dropdown).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        animate(mActivity);
        assertEquals(2, ((Map<?, ?>) field(mMapView, "mMarkerInfo")).size());
        assertEquals(0f, card.getAlpha(), 0);
        assertFalse(mActivity.findViewById(R.id.activity_info_window).isClickable());

        tap(new Point(5, 5));
        // Marker 102 is in the filtered set and can still be selected, which shows the card again.
        tap(onScreen(marker(102).getPosition()));
        assertEquals(1f, card.getAlpha(), 0);
    }

    @Test
    public void grantedLocationMovesCameraToUser() {
        openMap();
        // Opening the map is expected to have asked for location with the activity's
        // PERMISSIONS_REQUEST_LOCATION code.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSIONS_REQUEST_LOCATION, request.requestCode);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(63.8258);
        here.setLongitude(20.2630);
        // The grant, the enabled GPS provider and the simulated fix are all in place before
        // onRequestPermissionsResult is called, so whatever the result handler reads is already
        // set.
        shadowOf(app()).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        mActivity.onRequestPermissionsResult(request.requestCode, LOCATION,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Point point = onScreen(new LatLng(63.8258, 20.2630));
        // The user's point must sit at the horizontal middle of the view, meaning the camera
        // centered on it. For example, a view 720 px wide needs x = 360, since width / 2 uses
        // integer division.
        assertEquals(mMapView.getWidth() / 2, point.x);
    }

    @Test
    public void deniedLocationLeavesCamera() {
        openMap();
        Point before = onScreen(new LatLng(63.8258, 20.2630));

        mActivity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_LOCATION, LOCATION,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying both permissions must leave the camera where it was, so the same coordinate maps
        // to the same screen point before and after.
        assertEquals(before, onScreen(new LatLng(63.8258, 20.2630)));
    }
}
