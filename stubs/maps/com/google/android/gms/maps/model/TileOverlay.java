// Plain stand-in for the Google Maps Android SDK class of this name: that SDK is not served here
// and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps.model;

/** A tile overlay on a map. It starts visible and opaque. Equality is identity. */
public final class TileOverlay {
    private final TileProvider tileProvider;
    private boolean visible = true;
    private float transparency;

    /** The stand-in's own; GoogleMap.addTileOverlay calls it. */
    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.getTileProvider();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public float getTransparency() {
        return transparency;
    }

    /** The stand-in's own, for tests: the provider the overlay was made with. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
