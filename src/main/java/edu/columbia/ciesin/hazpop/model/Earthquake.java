/*
 * Holds one earthquake parsed from the feed, on top of the position and type stored by DataPoint:
 * an id, the place text, a magnitude and a details-page URL. It is Serializable.
 */
package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Earthquake extends DataPoint implements Serializable {
    private String mId;
    private String mLocation;
    private double mMagnitude;
    private String mUrlDetailsPage;

    public Earthquake(String id, LatLng position, String location, double magnitude, String urlDetailsPage) {
        super(DataPointType.DataPointTypeEarthquake, position);
        mId = id;
        mLocation = location;
        mMagnitude = magnitude;
        mUrlDetailsPage = urlDetailsPage;
    }

    public String getLocation() {
        return mLocation;
    }

    public double getMagnitude() {
        return mMagnitude;
    }

    public String getUrlDetailsPage() {
        return mUrlDetailsPage;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * An earthquake's title is its place text, the same value getLocation returns.
     */
    @Override
    public String getTitle() {
        return mLocation;
    }
}
