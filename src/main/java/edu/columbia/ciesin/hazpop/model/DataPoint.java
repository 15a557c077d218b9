package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base for every map point. Serializable so subclasses can pass through Bundles; subclasses supply
 * id and title. LatLng is not serializable, so its coordinates are written in its place; the
 * circle and the estimate request belong to the map, and a copy read back has neither.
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
    protected transient LatLng mLatLng;

    /**
     * Map circle drawn for this point, if any. It is set from outside.
     */
    protected transient Circle mCircle;

    protected transient PopulationEstimateRequestHandle mPopEstimateRequestHandle;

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

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeDouble(mLatLng.latitude);
        out.writeDouble(mLatLng.longitude);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mLatLng = new LatLng(in.readDouble(), in.readDouble());
    }
}
