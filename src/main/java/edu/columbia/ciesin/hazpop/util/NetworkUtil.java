/*
 * Answers two connectivity questions from the active network reported by the system
 * ConnectivityManager, fetched afresh on each call through the application context.
 */
package edu.columbia.ciesin.hazpop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import edu.columbia.ciesin.hazpop.HazpopApplication;

public class NetworkUtil {

    public static boolean isConnected(){

        Context context = HazpopApplication.getAppContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        // With no manager or no active network, both methods return false.
        NetworkInfo activeNetwork =
                (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();

        // Connecting counts here, so this is true while a connection is still being set up.
        return( (activeNetwork != null) && activeNetwork.isConnectedOrConnecting() );
    }

    public static boolean isWifiConnected(){

        Context context = HazpopApplication.getAppContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork =
                (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();

        // Only the type of the active network is compared, not its connection state.
        return( (activeNetwork != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) );
    }

}
