/*
 * Builds map tile providers that fetch 256-pixel PNG tiles from a WMS server described by a
 * WMSProvider. For each tile, the bounding box from the WMSTileProvider base class is put into a
 * GetMap query. It is first converted from Web Mercator meters to degrees when the provider asks
 * for it, and the provider's style and extra parameters are appended last.
 */
package edu.columbia.ciesin.hazpop.util;

import com.google.android.gms.maps.model.TileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

public class WMSTileProviderFactory {

    private static final String LOG_PREFIX = "HP: WMSTileProviderFact";

    static final String WMS_SERVICE_PARAMETERS =
            "?SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0&FORMAT=image/png&WIDTH=256&HEIGHT=256&TRANSPARENT=true&BBOX=%f,%f,%f,%f&CRS=%s&LAYERS=%s";

    public static TileProvider getTileProvider( final WMSProvider provider ) {

        TileProvider tileProvider = new WMSTileProvider(256, 256) {

            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {

                double[] bbox = getBoundingBox(x, y, zoom);

                // bbox[0] and bbox[2] are read as x and y of the lower-left corner, bbox[1] and
                // bbox[3] as the upper-right; after conversion each pair holds latitude then
                // longitude, so BBOX is sent latitude first.
                if( provider.generateLatLongBoundingBox ){

                    double[] lowerLeftLatLong = WMSTileProviderFactory.convertWebMercatorToLatLong( bbox[0], bbox[2] );
                    double[] upperRightLatLong = WMSTileProviderFactory.convertWebMercatorToLatLong( bbox[1], bbox[3] );

                    bbox[0] = lowerLeftLatLong[0];
                    bbox[2] = lowerLeftLatLong[1];
                    bbox[1] = upperRightLatLong[0];
                    bbox[3] = upperRightLatLong[1];
                }

                // Locale.US keeps the decimal point a '.', since a decimal comma would clash with
                // the commas separating the BBOX values.
                String requestString = provider.url + String.format(Locale.US, WMS_SERVICE_PARAMETERS,
                         bbox[0], bbox[2], bbox[1], bbox[3], provider.crs, provider.layers );

                if( provider.styles != null ){

                    requestString += ("&STYLES=" + provider.styles );
                }

                if( provider.additionalParams != null ){

                    String addlParam = null;
                    Set<String> setKeys = provider.additionalParams.keySet();
                    for( String key : setKeys ){

                        // Each extra entry is added as &key=value in the map's iteration order.
                        addlParam = ("&" + key + "=" + provider.additionalParams.get( key ));
                        requestString += addlParam;
                    }
                }

                try {
                    return new URL(requestString);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        return( tileProvider );
    }


    private static double[] convertWebMercatorToLatLong( double dX, double dY ){

        /* Half the circumference of the earth in Web Mercator meters. */
        double dOriginShift = 2.003750834E07;

        // compute lat and long of the point
        double dLatitude = Math.atan( Math.exp( dY * Math.PI / dOriginShift ) ) * 360.0 / Math.PI - 90.0;

        double dLongitude = (dX * 180.0) / dOriginShift;

        return( new double[]{ dLatitude, dLongitude } );
    }

}
