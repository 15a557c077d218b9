package edu.columbia.ciesin.hazpop.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import edu.columbia.ciesin.hazpop.R;
import edu.columbia.ciesin.hazpop.model.PowerPlant;
import edu.columbia.ciesin.hazpop.model.PowerPlantReactor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerPlantParser {

    private static final String LOG_PREFIX = "HP: PowerPlantParser";

    /* Parse the GeoJSON file containing information about a potentially large number of power plants.  For each one,
       create an object, assemble it into a list, and return it to the caller. */
    public static List<PowerPlant> parsePowerPlants( Context context, String geojsonFileContents ){

        // Malformed JSON, or a missing required key, stops parsing at that feature. Plants built
        // before it, including the one in progress, are still returned.
        List<PowerPlant> listPowerPlants = new ArrayList<>();

        try {

            JSONObject jsonObject = new JSONObject( geojsonFileContents );

            JSONArray jsonFeatureArray = jsonObject.getJSONArray("features");

            PowerPlant powerPlant = null;

            String unknown = context.getResources().getString( R.string.default_value_unknown );

            /* Notice that power plants may have multiple records - one for each reactor at the power plant location.  These
               will be listed part by part.  In order to easily handle this, keep track of the last power plant that was named
               and if it is the same as the current one, just update the current power plant object rather than create a new
               one. */
            String sCurrentPowerPlantName = null;

            for (int a = 0; a < jsonFeatureArray.length(); a++) {

                JSONObject jsonFeatureObj = jsonFeatureArray.getJSONObject(a);

                JSONObject jsonPropertiesObj = jsonFeatureObj.getJSONObject("properties");

                String sName = jsonPropertiesObj.getString("Plant");

                // Only consecutive features with the same name merge; a name that reappears later
                // starts a second plant. Location, region, country and total power come from the
                // first feature of each run.
                boolean bCreateNewPowerPlant = ((sCurrentPowerPlantName == null) || (!sName.equals( sCurrentPowerPlantName) ));
                if( bCreateNewPowerPlant ){

                    sCurrentPowerPlantName = sName;

                    JSONObject jsonGeometryObj = jsonFeatureObj.getJSONObject("geometry");
                    JSONArray jsonLatLongArray = jsonGeometryObj.getJSONArray("coordinates");

                    // GeoJSON stores positions as [longitude, latitude], so latitude is at index
                    // 1.
                    double dLatitude = jsonLatLongArray.getDouble(1);
                    double dLongitude = jsonLatLongArray.getDouble(0);
                    LatLng latLng = new LatLng( dLatitude, dLongitude );

                    String sRegion = jsonPropertiesObj.has("Region")
                        ? HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( unknown,
                              jsonPropertiesObj.getString("Region"), true)
                        : unknown;

                    String sCountry = jsonPropertiesObj.has("Country")
                        ? HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( unknown,
                              jsonPropertiesObj.getString("Country"), true)
                        : unknown;

                    // Total power is 0 when absent, not readable by getInt, or negative.
                    int nTotalPower = 0;
                    if( jsonPropertiesObj.has( "Totalpower" ) ){

                        try {
                            nTotalPower = jsonPropertiesObj.getInt( "Totalpower" );
                        }
                        catch( Exception ex ){

                        }
                    }

                    if( nTotalPower < 0 ){
                        nTotalPower = 0;
                    }

                    powerPlant = new PowerPlant( latLng, sName, sRegion, sCountry, nTotalPower );

                    listPowerPlants.add( powerPlant );
                }

                /* Get the information about the reactor represented by this GeoJSON Feature object. */
                String sReactorName = HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace(
                        unknown, jsonPropertiesObj.getString("Reactor"), true);
                String sReactorType = HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace(
                        unknown, jsonPropertiesObj.getString("Type"), true);
                String sReactorStatus = HazpopUtil.returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace(
                        unknown, jsonPropertiesObj.getString("Status"), true);

                // Reactor, Type and Status must be present: a missing key throws and ends parsing,
                // while an empty value becomes the unknown string.
                PowerPlantReactor reactor = new PowerPlantReactor( sReactorName, sReactorType, sReactorStatus );
                // powerPlant is never null here, because the first feature always takes the create
                // branch.
                powerPlant.addReactor( reactor );
            }
        }
        catch( Exception ex ){

        }

        return( listPowerPlants );
    }
}
