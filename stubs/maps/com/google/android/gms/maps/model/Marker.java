// Plain stand-in for the Google Maps Android SDK class of this name: that SDK is not served here
// and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a map. Its info window is asked of the map's adapter as the real map does:
 * getInfoWindow first, then getInfoContents; null from both (or no adapter) means the default
 * window of title and snippet, kept as null. A hidden marker shows no info window. Equality is
 * identity.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final GoogleMap.InfoWindowAdapter windowSource;
    private Object tag;
    private boolean visible = true;
    private boolean infoWindowShown;
    private View infoWindowView;

    /**
     * The stand-in's own; GoogleMap.addMarker calls it. windowSource asks the map's current
     * adapter and gives null when it has none.
     */
    public Marker(MarkerOptions options, GoogleMap.InfoWindowAdapter windowSource) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.windowSource = windowSource;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Hiding a marker also closes its info window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        if (!visible) {
            return;
        }
        View view = windowSource.getInfoWindow(this);
        if (view == null) {
            view = windowSource.getInfoContents(this);
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowView = null;
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * The stand-in's own, for tests: the view the adapter gave at the last showInfoWindow, or null
     * for the default window or when none is shown.
     */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
