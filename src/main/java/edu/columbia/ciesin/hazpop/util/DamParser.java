/*
 * Turns GeoJSON text into Dam objects, one for each element of the top-level "features" array, in
 * file order. For each feature it reads the point coordinates and the required DAM_NAME, then
 * fills optional text fields and two whole-number fields with fallbacks: the localized "unknown"
 * string for text and 0 for numbers. The Context serves only to look up that string. Any parse
 * failure, including input that is not JSON, lands in the outer catch, and the dams built so far
 * are returned, so one malformed feature also drops every feature after it.
 */
package edu.columbia.ciesin.hazpop.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import edu.columbia.ciesin.hazpop.R;
import edu.columbia.ciesin.hazpop.model.Dam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DamParser {

    private static final String LOG_PREFIX = "HP: DamParser";

    /* Parse the GeoJSON file containing information about a potentially large number of dams.  For each one,
       create an object, assemble it into a list, and return it. */
    public static List<Dam> parseDams( Context context,
                                      String geojsonFileContents ){

        List<Dam> listDams = new ArrayList<>();

        try {

            JSONObject jsonObject = new JSONObject( geojsonFileContents );

            JSONArray jsonFeatureArray = jsonObject.getJSONArray("features");

            String unknown = context.getResources().getString( R.string.default_value_unknown );

            for (int a = 0; a < jsonFeatureArray.length(); a++) {

                JSONObject jsonFeatureObj = jsonFeatureArray.getJSONObject(a);

                JSONObject jsonGeometryObj = jsonFeatureObj.getJSONObject("geometry");
                JSONArray jsonLatLongArray = jsonGeometryObj.getJSONArray("coordinates");

                // GeoJSON orders point coordinates as [longitude, latitude], so index 1 is the
                // latitude; for [-73.9, 40.7] the dam sits at latitude 40.7, longitude -73.9.
                double dLatitude = jsonLatLongArray.getDouble(1);
                double dLongitude = jsonLatLongArray.getDouble(0);
                LatLng latLng = new LatLng( dLatitude, dLongitude );

                JSONObject jsonPropertiesObj = jsonFeatureObj.getJSONObject("properties");

                // A missing DAM_NAME makes getString throw, which ends the whole loop through the
                // outer catch.
                String sName = jsonPropertiesObj.getString("DAM_NAME");

                Dam dam = new Dam( latLng, sName );

                // An absent key, or a value that is empty or only whitespace, becomes the unknown
                // string; other values are kept trimmed, so "  Rhone " is stored as "Rhone".
                String sAdminUnit = jsonPropertiesObj.has("ADMIN_UNIT")
                    ? HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( unknown,
                          jsonPropertiesObj.getString("ADMIN_UNIT"), true )
                    : unknown;
                dam.setAdminUnit( sAdminUnit );

                String sCountryName = jsonPropertiesObj.has("COUNTRY")
                    ? HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( unknown,
                          jsonPropertiesObj.getString("COUNTRY"), true )
                    : unknown;
                dam.setCountry( sCountryName );

                String sRiverName = jsonPropertiesObj.has("RIVER")
                    ? HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( unknown,
                          jsonPropertiesObj.getString("RIVER"), true )
                    : unknown;
                dam.setRiver( sRiverName );

                String sMainUse = jsonPropertiesObj.has("MAIN_USE")
                    ? HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( unknown,
                          jsonPropertiesObj.getString("MAIN_USE"), true )
                    : unknown;
                dam.setMainUse( sMainUse );

                // Depth stays 0 when the key is absent or getInt cannot read it as an int; the
                // inner catch keeps one bad number from ending the loop.
                int nDepthInMeters = 0;
                if( jsonPropertiesObj.has( "DEPTH_M" ) ){

                    try {
                        nDepthInMeters = jsonPropertiesObj.getInt( "DEPTH_M" );
                    }
                    catch( Exception ex ){

                    }
                }

                // Negative depths are clamped, so -5 is stored as 0, the same value an absent
                // depth gets.
                if( nDepthInMeters < 0 ){
                    nDepthInMeters = 0;
                }

                dam.setDepthInMeters( nDepthInMeters );

                // Year follows the same rules as depth: absent, unreadable or negative values all
                // become 0.
                int nYear = 0;
                if( jsonPropertiesObj.has( "YEAR" ) ){

                    try {
                        nYear = jsonPropertiesObj.getInt("YEAR");
                    }
                    catch( Exception ex ){

                    }
                }

                if( nYear < 0 ){
                    nYear = 0;
                }

                dam.setYear( nYear );

                listDams.add( dam );
            }
        }
        catch( Exception ex ){

        }

        return( listDams );
    }
}
