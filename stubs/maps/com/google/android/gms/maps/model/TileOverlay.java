// Plain stand-in for the Google Maps Android SDK class of this name: that SDK is not served here
// and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile overlay on a map; remove() takes it off. It starts visible and opaque. Equality is identity. */
public final class TileOverlay {
    private final TileProvider tileProvider;
    private final List<TileOverlay> mapTileOverlays;
    private boolean visible = true;
    private float transparency;

    /**
     * The stand-in's own; GoogleMap.addTileOverlay calls it with the map's list of tile overlays,
     * from which remove() takes this one.
     */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> mapTileOverlays) {
        this.tileProvider = options.getTileProvider();
        this.mapTileOverlays = mapTileOverlays;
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

    public void remove() {
        mapTileOverlays.remove(this);
    }

    /** The stand-in's own, for tests: the provider the overlay was made with. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
