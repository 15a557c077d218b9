/*
 * Holds one volcano as a map data point: its id, title, date text and details-page URL are fixed
 * at construction and read back through getters, while the position and type tag go to DataPoint.
 */
package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Volcano extends DataPoint implements Serializable {

    private String mId = null;
    private String mTitle = null;
    private String mDate = null;
    private String mUrlDetailsPage = null;

    /**
     * All four strings are stored exactly as given, null included; the date stays text and is
     * never parsed.
     */
    public Volcano( String id,
                    LatLng latLng,
                    String title,
                    String date,
                    String urlDetailsPage){
        super( DataPointType.DataPointTypeVolcano, latLng );

        mId = id;
        mTitle = title;
        mDate = date;
        mUrlDetailsPage = urlDetailsPage;
    }

    @Override
    public String getId(){
        return( mId );
    }

    @Override
    public String getTitle(){
        return( mTitle );
    }

    public String getDate(){
        return( mDate );
    }

    public String getUrlDetailsPage(){
        return( mUrlDetailsPage );
    }
}
