package edu.columbia.ciesin.hazpop.util;

public class HazpopUtil {

    /* Used to ensure that the string at a specified data provider property index is not empty or
       whitespace. */
    public static String returnDefaultStringIfEmptyInputStringAfterTrimmingWhitespace( String sDefault,
                                                                                       String sInput,
                                                                                       boolean bTrim ) {

        // Null, empty or whitespace-only input yields the default. Trimming, when requested,
        // applies to whichever value is returned, including the default.
        String sReturnValue = ((sInput == null) || sInput.trim().isEmpty()) ? sDefault : sInput;

        if( bTrim ){
            sReturnValue = sReturnValue.trim();
        }

        return( sReturnValue );
    }

    public static double convertKilometersToMiles( double dKilometers ){

        // Example: 10 km gives 6.21371 miles.
        return( dKilometers * 0.621371 );
    }

    public static double convertMetersToMiles( double dMeters ){

        // This is the kilometer factor divided by 1000. Example: 1000 m gives 0.621371 miles.
        return( dMeters * 0.000621371 );
    }

}
