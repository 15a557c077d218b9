/*
 * Builds each map tile's URL by putting the zoom level, row and column into a URL template, and
 * hands that URL to the map's tile loading.
 */
package edu.columbia.ciesin.hazpop.util;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tile provider for tiled layers whose URL template holds {z}, {y} and {x}.
 */
public class WMTSTileProvider extends UrlTileProvider {

    private String mUrlTemplate;

    public WMTSTileProvider( int width, int height, String urlTemplate ){
        super( width, height );
        mUrlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl( int x, int y, int zoom ){

        // Every occurrence of each placeholder is replaced; for example, a template ending
        // "/{z}/{y}/{x}.png" asked for x 0, y 0, zoom 1 gives "/1/0/0.png".
        String sUrl = mUrlTemplate.replace( "{z}", Integer.toString( zoom ) )
                .replace( "{y}", Integer.toString( y ) )
                .replace( "{x}", Integer.toString( x ) );

        try {
            return new URL( sUrl );
        } catch (MalformedURLException e) {
            // A template that does not form a valid URL ends in an AssertionError rather than a
            // null tile.
            throw new AssertionError(e);
        }
    }
}
