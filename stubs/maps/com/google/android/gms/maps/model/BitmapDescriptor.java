// Plain stand-in for the Google Maps Android SDK class of this name: that SDK is not served here
// and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps.model;

/** Holds the drawable resource id it was made from. Made only by BitmapDescriptorFactory. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
