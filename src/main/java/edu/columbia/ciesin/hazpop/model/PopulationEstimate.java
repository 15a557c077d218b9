package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.Circle;

/**
 * Result of one population estimate, all set once in the constructor: the circle it covers, a 2015
 * population count, an estimated land area and a quality-warning flag.
 */
public class PopulationEstimate {
    private Circle mCircle;
    private long mPopulation2015;
    private long mEstimatedLandArea;
    private boolean mHasQualityWarning;

    public PopulationEstimate(Circle circle, long population2015, long estimatedLandArea, boolean hasQualityWarning) {
        mCircle = circle;
        mPopulation2015 = population2015;
        mEstimatedLandArea = estimatedLandArea;
        mHasQualityWarning = hasQualityWarning;
    }

    public Circle getCircle() {
        return mCircle;
    }

    public long getPopulation2015() {
        return mPopulation2015;
    }

    /**
     * Returns the estimated land area given at construction, unconverted.
     */
    public long getLandarea() {
        return mEstimatedLandArea;
    }
}
