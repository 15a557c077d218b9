// Plain stand-in for the Google Maps Android SDK class of this name: that SDK is not served here
// and draws through Google Play services, which these machines lack. It keeps state, draws
// nothing and fetches no tiles.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map; remove() takes it off. Equality is identity. */
public final class Circle {
    private final LatLng center;
    private final int fillColor;
    private final int strokeColor;
    private final List<Circle> mapCircles;
    private double radius;
    private Object tag;
    private float zIndex;
    private boolean clickable;

    /**
     * The stand-in's own; GoogleMap.addCircle calls it with the map's list of circles, from which
     * remove() takes this one.
     */
    public Circle(CircleOptions options, List<Circle> mapCircles) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.mapCircles = mapCircles;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        mapCircles.remove(this);
    }
}
