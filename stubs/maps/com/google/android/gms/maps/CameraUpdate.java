// Plain stand-in for the Google Maps Android SDK class of this name: that SDK is not served here
// and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move to a target, with a zoom level or NaN when the zoom is left as it is. Made only by
 * CameraUpdateFactory.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    /** The zoom level, or NaN when this update keeps the current zoom. */
    public float getZoom() {
        return zoom;
    }
}
