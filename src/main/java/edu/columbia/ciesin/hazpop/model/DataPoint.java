package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Base for every map point. Serializable so subclasses can pass through Bundles; subclasses supply
 * id and title.
 */
public abstract class DataPoint implements Serializable
{
    public enum DataPointType
    {
        DataPointTypePowerPlant,
        DataPointTypeDam,
        DataPointTypeEarthquake,
        DataPointTypeUserDefined,
        DataPointTypeVolcano,
        DataPointTypeUnknown
    }

    protected DataPointType mType;
    protected LatLng mLatLng;

    /**
     * Map circle drawn for this point, if any. It is set from outside.
     */
    protected Circle mCircle;

    protected PopulationEstimateRequestHandle mPopEstimateRequestHandle;

    protected DataPoint(DataPointType type, LatLng latLng)
    {
        mType = type;
        mLatLng = latLng;
    }

    public DataPointType getType()
    {
        return mType;
    }

    public abstract String getId();
    public abstract String getTitle();
    public LatLng getLatLng()
    {
        return mLatLng;
    }

    public Circle getCircle()
    {
        return mCircle;
    }

    public void setCircle(Circle circle)
    {
        mCircle = circle;
    }

    public void setPopEstimateRequestHandle(PopulationEstimateRequestHandle requestHandle)
    {
        mPopEstimateRequestHandle = requestHandle;
    }

    public PopulationEstimateRequestHandle getPopEstimateRequestHandle()
    {
        return mPopEstimateRequestHandle;
    }

    /**
     * With no request handle attached, this returns false, and so does hasPopEstimate.
     */
    public boolean isPopEstimatePending()
    {
        return (mPopEstimateRequestHandle != null && mPopEstimateRequestHandle.isRequestPending());
    }

    public boolean hasPopEstimate()
    {
        return (mPopEstimateRequestHandle != null && mPopEstimateRequestHandle.isSuccessful());
    }
}
