package edu.columbia.ciesin.hazpop.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Single request queue for the whole app, built on the application context so that it outlives
 * any activity.
 */
public class VolleySingleton {

    private static final String LOG_PREFIX = "HP: VolleySingleton";

    /* When this system property names a server, for example http://127.0.0.1:8089, every request
       goes there with its own path and query. Unset, requests go where the code names them. */
    private static final String PROPERTY_SERVER = "hazpop.server";

    /* Singleton support. */
    private static VolleySingleton mInstance = null;

    private RequestQueue mRequestQueue;

    private VolleySingleton( Context context ){

        final String sServer = System.getProperty( PROPERTY_SERVER );

        /* Without a rewriter HurlStack leaves every URL as it is. */
        HurlStack.UrlRewriter rewriter = null;
        if( (sServer != null) && !sServer.isEmpty() ){

            rewriter = new HurlStack.UrlRewriter() {

                @Override
                public String rewriteUrl( String originalUrl ){

                    Uri uri = Uri.parse( originalUrl );
                    return( Uri.parse( sServer ).buildUpon().encodedPath( uri.getEncodedPath() )
                            .encodedQuery( uri.getEncodedQuery() ).build().toString() );
                }
            };
        }

        mRequestQueue = Volley.newRequestQueue( context.getApplicationContext(), new HurlStack( rewriter ) );
    }

    public static synchronized VolleySingleton getInstance( Context context ){

        if( mInstance == null ) {
            mInstance = new VolleySingleton( context );
        }

        return( mInstance );
    }

    public RequestQueue getRequestQueue(){

        return( mRequestQueue );
    }
}
