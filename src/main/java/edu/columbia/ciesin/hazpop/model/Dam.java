/*
 * Holds one dam for the map: name and position are fixed at construction, and the descriptive
 * fields are filled in through setters. The id joins the name with the coordinates rounded to four
 * decimals. getLocation builds a display string from the admin unit and country, leaving out
 * either one that equals the unknown marker string.
 */
package edu.columbia.ciesin.hazpop.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import edu.columbia.ciesin.hazpop.R;

import java.io.Serializable;

public class Dam extends DataPoint implements Serializable
{
    /**
     * Example: a dam named "A" at (12.34567, -1.0) gets the id "A:12.3457:-1.0000". Two dams with
     * the same name whose coordinates round alike share an id.
     */
    private String mUniqueId;
    private String mDamName;

    private String mAdminUnit;
    private String mCountry;
    private String mRiver;
    private String mMainUse;
    /**
     * Depth and year stay 0 until their setters are called.
     */
    private int mDepthInMeters;
    private int mYear;

    public Dam(LatLng latLng, String damName)
    {
        super(DataPointType.DataPointTypeDam, latLng);

        mDamName = damName;
        // latLng must be non-null here, since its fields are read directly; the comparison and
        // formatting use the default locale.
        mUniqueId = String.format("%s:%.4f:%.4f", mDamName, latLng.latitude, latLng.longitude);
    }

    @Override
    public String getId()
    {
        return mUniqueId;
    }

    @Override
    public String getTitle()
    {
        return mDamName;
    }

    public String getDamName()
    {
        return mDamName;
    }

    public String getAdminUnit()
    {
        return mAdminUnit;
    }

    public void setAdminUnit(String adminUnit)
    {
        mAdminUnit = adminUnit;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public void setCountry(String country)
    {
        mCountry = country;
    }

    public String getRiver()
    {
        return mRiver;
    }

    public void setRiver(String river)
    {
        mRiver = river;
    }

    public String getMainUse()
    {
        return mMainUse;
    }

    public void setMainUse(String mainUse)
    {
        mMainUse = mainUse;
    }

    public int getDepthInMeters()
    {
        return mDepthInMeters;
    }

    public void setDepthInMeters(int depth)
    {
        mDepthInMeters = depth;
    }

    public int getYear()
    {
        return mYear;
    }

    public void setYear(int year)
    {
        mYear = year;
    }

    /**
     * Builds a display location from the admin unit and country, skipping values marked as unknown.
     */
    public String getLocation(Context context)
    {
        boolean hasAdmin, hasCountry;

        String unknownValue = context.getResources().getString(R.string.default_value_unknown);
        // equalsIgnoreCase returns false for a null argument, so a field that was never set counts
        // as present and appears as "null" in the result.
        hasAdmin = !unknownValue.equalsIgnoreCase(mAdminUnit);
        hasCountry = !unknownValue.equalsIgnoreCase(mCountry);

        String strLocation = "Location Unknown";
        // Example: admin "Ontario" with an unknown country gives "Ontario"; when both are unknown,
        // the default text is returned.
        if (hasAdmin && hasCountry)
        {
            strLocation = mAdminUnit + ", " + mCountry;
        }
        else if (hasAdmin)
        {
            strLocation = mAdminUnit;
        }
        else if (hasCountry)
        {
            strLocation = mCountry;
        }

        return strLocation;
    }
}
