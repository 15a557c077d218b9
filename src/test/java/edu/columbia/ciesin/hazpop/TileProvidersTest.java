/*
 * Checks the tile URLs that the WMS and WMTS providers build for one tile, column 6, row 2 at zoom
 * 3, against fixed expected strings.
 */
package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.UrlTileProvider;

import edu.columbia.ciesin.hazpop.util.WMSProvider;
import edu.columbia.ciesin.hazpop.util.WMSTileProviderFactory;
import edu.columbia.ciesin.hazpop.util.WMTSTileProvider;

import java.util.Collections;

import org.junit.Test;

public class TileProvidersTest {

    private static final String GET_MAP = "http://wms.test/ows?SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0"
            + "&FORMAT=image/png&WIDTH=256&HEIGHT=256&TRANSPARENT=true&BBOX=";

    private static String tileX6Y2Zoom3(Object provider) {
        return ((UrlTileProvider) provider).getTileUrl(6, 2, 3).toString();
    }

    @Test
    public void wmsBoxOfAnInnerTileInWebMercatorMetersAndInLatitudesAndLongitudes() {
        WMSProvider mercator = new WMSProvider().url("http://wms.test/ows").layers("L");
        // At zoom 3 the Web Mercator span of 40075016.68 m splits into 8 tiles of 5009377.085 m.
        // Column 6 therefore runs from 10018754.17 to 15028131.255, and row 2, counted down from
        // the top, runs from 5009377.085 to 10018754.17.
        assertEquals(GET_MAP + "10018754.170000,5009377.085000,15028131.255000,10018754.170000&CRS=EPSG:3857&LAYERS=L&STYLES=",
                tileX6Y2Zoom3(WMSTileProviderFactory.getTileProvider(mercator)));

        WMSProvider latLong = new WMSProvider().url("http://wms.test/ows").crs("epsg:4326").layers("L").styles(null)
                .generateLatLongBoundingBox(true).additionalParams(Collections.singletonMap("TIME", "2020-01-31"));
        // In degrees, column 6 covers longitudes 90 to 135 in 45-degree steps, and the expected
        // box lists latitudes first. The CRS keeps the case it was given, a null style leaves out
        // STYLES, and TIME is appended.
        assertEquals(GET_MAP + "40.979898,90.000000,66.513260,135.000000&CRS=epsg:4326&LAYERS=L&TIME=2020-01-31",
                tileX6Y2Zoom3(WMSTileProviderFactory.getTileProvider(latLong)));
    }

    @Test
    public void wmtsTemplateTakesZoomRowAndColumn() {
        // The template's placeholders are filled with zoom 3, row 2 and column 6.
        assertEquals("http://wmts.test/3/2/6.png",
                tileX6Y2Zoom3(new WMTSTileProvider(256, 256, "http://wmts.test/{z}/{y}/{x}.png")));
    }
}
