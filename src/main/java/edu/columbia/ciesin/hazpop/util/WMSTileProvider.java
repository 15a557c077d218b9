package edu.columbia.ciesin.hazpop.util;

import com.google.android.gms.maps.model.UrlTileProvider;

/**
 * Tile provider for WMS layers. Subclasses build the tile's GetMap URL from getBoundingBox.
 */
public abstract class WMSTileProvider extends UrlTileProvider {

    /* Half the circumference of the earth in Web Mercator meters. */
    private static final double ORIGIN_SHIFT = 2.003750834E07;

    public WMSTileProvider( int width, int height ){
        super( width, height );
    }

    /**
     * Returns minX, maxX, minY, maxY of the XYZ tile in Web Mercator meters. Tile 0, 0 is the
     * north-west corner, and each zoom level halves the tile's side.
     */
    protected double[] getBoundingBox( int x, int y, int zoom ){

        double dTileSize = (2.0 * ORIGIN_SHIFT) / Math.pow( 2.0, zoom );

        double dMinX = -ORIGIN_SHIFT + (x * dTileSize);
        double dMaxY = ORIGIN_SHIFT - (y * dTileSize);

        return( new double[]{ dMinX, dMinX + dTileSize, dMaxY - dTileSize, dMaxY } );
    }
}
