// Stand-in for play-services-maps, which no registry here serves: a plain linear mapping between
// degrees and the view's pixels, centred on the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng mCenter;
    private final double mPixelsPerDegree;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng center, double pixelsPerDegree, int width, int height) {
        mCenter = center;
        mPixelsPerDegree = pixelsPerDegree;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point(
            (int) Math.round(mWidth / 2.0 + (latLng.longitude - mCenter.longitude) * mPixelsPerDegree),
            (int) Math.round(mHeight / 2.0 - (latLng.latitude - mCenter.latitude) * mPixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(
            mCenter.latitude - (point.y - mHeight / 2.0) / mPixelsPerDegree,
            mCenter.longitude + (point.x - mWidth / 2.0) / mPixelsPerDegree);
    }
}
