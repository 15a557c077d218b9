package edu.columbia.ciesin.hazpop.util;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {

    /**
     * Asks through the activity, so the answer reaches the activity's onRequestPermissionsResult.
     * finishActivity is not used: no rationale is shown before asking.
     */
    public static void requestPermission( AppCompatActivity activity, int requestId,
                                          String permission, boolean finishActivity ){

        ActivityCompat.requestPermissions( activity, new String[]{ permission }, requestId );
    }

    /* True when the named permission is among those asked for and was granted. */
    public static boolean isPermissionGranted( String[] grantPermissions, int[] grantResults,
                                               String permission ){

        for( int a = 0; a < grantPermissions.length; a++ ){

            if( permission.equals( grantPermissions[a] ) ){

                return( grantResults[a] == PackageManager.PERMISSION_GRANTED );
            }
        }

        return( false );
    }
}
