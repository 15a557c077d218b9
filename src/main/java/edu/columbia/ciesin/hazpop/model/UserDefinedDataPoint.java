package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class UserDefinedDataPoint extends DataPoint implements Serializable {

    /* The ID of the user-defined data point will be the name of the data point. */
    private String mName = null;

    /**
     * The name doubles as both ID and title, so two user-defined points with the same name share
     * an ID.
     */
    protected UserDefinedDataPoint( String name,
                                    LatLng latLng ){
        super( DataPointType.DataPointTypeUserDefined, latLng );

        mName = name;
    }

    @Override
    public String getId(){
        return( mName );
    }

    @Override
    public String getTitle(){
        return( mName );
    }
}
