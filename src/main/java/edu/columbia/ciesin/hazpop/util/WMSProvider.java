package edu.columbia.ciesin.hazpop.util;

import java.util.Map;

/**
 * Describes a WMS layer for WMSTileProviderFactory. Setters return this so calls can be chained.
 */
public class WMSProvider {

    String url;
    /* Web Mercator, in which WMSTileProvider computes its tile boxes. */
    String crs = "EPSG:3857";
    String layers;
    /* WMS 1.3.0 asks for STYLES; empty means each layer's default style, null leaves it out. */
    String styles = "";
    Map<String, String> additionalParams;
    /* When set, the box is sent as latitudes and longitudes instead of Web Mercator meters. */
    boolean generateLatLongBoundingBox = false;

    public WMSProvider url( String url ){
        this.url = url;
        return( this );
    }

    public WMSProvider crs( String crs ){
        this.crs = crs;
        return( this );
    }

    public WMSProvider layers( String layers ){
        this.layers = layers;
        return( this );
    }

    public WMSProvider styles( String styles ){
        this.styles = styles;
        return( this );
    }

    public WMSProvider additionalParams( Map<String, String> additionalParams ){
        this.additionalParams = additionalParams;
        return( this );
    }

    public WMSProvider generateLatLongBoundingBox( boolean generateLatLongBoundingBox ){
        this.generateLatLongBoundingBox = generateLatLongBoundingBox;
        return( this );
    }
}
