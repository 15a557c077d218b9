package edu.columbia.ciesin.hazpop.util;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import edu.columbia.ciesin.hazpop.HazpopApplication;
import edu.columbia.ciesin.hazpop.model.DataPoint;
import edu.columbia.ciesin.hazpop.model.PopulationEstimate;
import edu.columbia.ciesin.hazpop.model.PopulationEstimateRequestHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance that posts population-estimate requests and tracks which ones still await a
 * reply.
 */
public class PopulationEstimateRunner {

    private static final String LOG_PREFIX = "HP: PopEstRunner";

    private List<PopulationEstimate> mListPopEstimates = new ArrayList<>();

    /* The keys of this map will be values returned from the UUID function. */
    private HashMap<String,PopulationEstimateRequestHandle> mMapPendingRequestId2PopEstimateRequestHandle
        = new HashMap<>();

    /* Singleton support. */
    private static PopulationEstimateRunner mInstance = null;
    private PopulationEstimateRunner(){

    }

    public static synchronized PopulationEstimateRunner getInstance(){

        if( mInstance == null ) {
            mInstance = new PopulationEstimateRunner();
        }

        return( mInstance );
    }

    public int getNbrPendingPopulationEstimates(){

        // Counts requests queued but not yet answered by either listener. An entry leaves the map
        // before its handle is updated.
        return( mMapPendingRequestId2PopEstimateRequestHandle.size() );
    }

    /**
     * Must run on the main thread, because it calls setValue on the LiveData before returning. The
     * LiveData first carries the handle in its initial state, then carries it again once the
     * request succeeds or fails.
     */
    public LiveData<PopulationEstimateRequestHandle> requestPopulationEstimateForDataPoint( final DataPoint dataPoint ) {

        final String requestId = UUID.randomUUID().toString();
        final MutableLiveData<PopulationEstimateRequestHandle> liveDataHandle = new MutableLiveData<>();

        /* The reason for returning this request handle is because when it is populated with the result
           of the request, the observer of the LiveData object gets notified of its availability. */
        final PopulationEstimateRequestHandle handle = new PopulationEstimateRequestHandle( requestId );

        final RequestQueue queue = VolleySingleton.getInstance( HazpopApplication.getAppContext() ).getRequestQueue();

        // The polygon sent approximates the data point's circle, using the same radius in meters.
        final double dRadiusMeters =  dataPoint.getCircle().getRadius();

        final List<LatLng> listCoordinates = new ArrayList<>();
        // 100 × 3.6 = 360, so the vertices span headings 0 to 356.4, and heading 0 is not repeated
        // inside the loop.
        for( int a = 0; a < 100; a++ ){

            /* Headings step 3.6 degrees at a time around the circle, starting at heading 0.  The first
               coordinate is appended again afterwards to close the ring. */
            LatLng latLng = SphericalUtil.computeOffset( dataPoint.getLatLng(), dRadiusMeters, (a * 3.6) );
            listCoordinates.add( latLng );
        }

        String sCoordinatesForRequest = "";
        for( int a = 0, nSize = listCoordinates.size(); a < nSize; a++ ){

            LatLng latLng = listCoordinates.get( a );

            // Pairs are written as [longitude, latitude], i.e. x,y order. With the first point
            // appended again, the ring holds 101 positions.
            sCoordinatesForRequest += "[" + latLng.longitude + ", " + latLng.latitude + "],";
        }

        LatLng latLng = listCoordinates.get( 0 );

        sCoordinatesForRequest += "[" + latLng.longitude + ", " + latLng.latitude + "]";

        /* Now create the complex input feature set object required to submit the request. */
        final String sInputFeatureSet =
                "{"                                                                         +
                    " \"geometryType\": \"esriGeometryPolygon\","                           +
                    " \"fields\": ["                                                        +
                    "{ \"name\": \"id\", \"type\": \"esriFieldTypeInteger\" }"              +
                    "],"                                                                    +
                    " \"spatialReference\": { \"wkid\": 4326 },"                            +
                    " \"features\": ["                                                      +
                    "{ \"geometry\": { \"rings\": [ [" + sCoordinatesForRequest + "] ],"    +
                    " \"spatialReference\": { \"wkid\": 4326 } },"                          +
                    " \"attributes\": { \"id\": 1 } }"                                      +
                    " ]"                                                                    +
                " }";

        // The polygon goes in Input_Feature_Set as WGS 84 (wkid 4326) coordinates, and f=json asks
        // for a JSON reply.
        StringRequest request = new StringRequest( Request.Method.POST,
                "https://sedac.ciesin.columbia.edu/arcgis/rest/services/sedac/geoprocessing/GPServer/pes-v2/execute",
        new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Removed first so the pending count is already lower when observers see the
                // result.
                mMapPendingRequestId2PopEstimateRequestHandle.remove( requestId );

                PopulationEstimate popEstimate = null;

                try {

                    // Only the first result and its first feature are read. Any missing key, YEAR
                    // included, or any empty array lands in the JSONException branch and reports
                    // failure.
                    JSONObject jsonObjRoot = new JSONObject( response );

                    JSONArray results = jsonObjRoot.getJSONArray("results");
                    JSONObject jsonObjResult = results.getJSONObject( 0 );

                    JSONObject jsonObjValue = jsonObjResult.getJSONObject("value");
                    JSONArray jsonArrayFeatures = jsonObjValue.getJSONArray("features");
                    JSONObject jsonObjFeature = jsonArrayFeatures.getJSONObject(0);
                    JSONObject jsonObjAttributes = jsonObjFeature.getJSONObject("attributes");

                    long lPopulation = jsonObjAttributes.getLong("POPULATION");
                    jsonObjAttributes.getString("YEAR");

                    /* The land area is given in square meters; the estimate keeps whole square
                       kilometers, the unit the info window shows. */
                    String sLandAreaSqMeters = jsonObjAttributes.getString("LANDAREA");
                    long lLandAreaSqMeters = 0;
                    // LANDAREA may carry a fraction, which is truncated: "1234.9" gives 1234. An
                    // unparsable value leaves 0 rather than failing the request.
                    try {
                        lLandAreaSqMeters = new Float( sLandAreaSqMeters ).longValue();
                    }
                    catch( Exception ex ){

                    }
                    long lSqKm = lLandAreaSqMeters / 1000000;

                    popEstimate = new PopulationEstimate( dataPoint.getCircle(), lPopulation, lSqKm, false );
                }
                catch( JSONException ex ){

                    handle.setRequestStatus( PopulationEstimateRequestHandle.RequestStatus.RequestStatusFailure );
                    handle.setFailureMessage( ex.getMessage() );
                    liveDataHandle.setValue( handle );

                    popEstimate = null;
                }

                if( popEstimate != null ) {

                    /* Lastly, add the population estimate request handle to the LiveData object.
                       This causes the LiveData object to notify observers of the availability of
                       the updated population estimate. */
                    handle.setPopulationEstimate( popEstimate );

                    handle.setRequestStatus( PopulationEstimateRequestHandle.RequestStatus.RequestStatusSuccess );
                    liveDataHandle.setValue( handle );
                }
            }

        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse( VolleyError error ) {

                /* Update the request handle that passes through the live data object causing the
                   observers of the population estimate to be notified of the error (value set
                   on setValue is passed through to the observer). */
                mMapPendingRequestId2PopEstimateRequestHandle.remove( requestId );

                // Every Volley error, a timeout included, marks the handle failed with the error's
                // message.
                handle.setRequestStatus( PopulationEstimateRequestHandle.RequestStatus.RequestStatusFailure );
                handle.setFailureMessage( error.getMessage() );
                liveDataHandle.setValue( handle );
            }
        }) {

            @Override
            protected Map<String, String> getParams(){

                Map<String, String> parameters = new HashMap<>();
                parameters.put("Input_Feature_Set", sInputFeatureSet );
                parameters.put("f", "json" );

                return( parameters );
            }
        };

        // Caching is off, so each request reaches the server. The request ID as tag lets a cancel
        // target only this request. Each attempt times out after 40000 ms, with Volley's default
        // retry count and backoff.
        request.setShouldCache(false);
        request.setTag( requestId );
        request.setRetryPolicy( new DefaultRetryPolicy( 40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
        // Registered before queuing, so the entry exists before any listener can remove it.
        mMapPendingRequestId2PopEstimateRequestHandle.put( requestId, handle );
        queue.add( request );

        // The data point keeps the handle so removePopulationEstimateFromDataPoint can find it
        // later.
        dataPoint.setPopEstimateRequestHandle( handle );

        /* Notify observers of any state transitions. */
        liveDataHandle.setValue( handle );

        return( liveDataHandle );
    }


    /**
     * A null handle, or one with a null or empty ID, is ignored. Cancelling goes through the queue
     * by tag and leaves the pending map unchanged.
     */
    public void cancelPopulationEstimateRequest( PopulationEstimateRequestHandle requestHandle ){

        String sRequestId = (requestHandle == null) ? null : requestHandle.getRequestId();

        if( (sRequestId != null) && (!sRequestId.isEmpty()) ) {

            RequestQueue queue = VolleySingleton.getInstance(HazpopApplication.getAppContext()).getRequestQueue();
            queue.cancelAll( requestHandle.getRequestId() );
        }
    }

    /**
     * The data point must already hold a handle; a null handle throws here.
     */
    public void removePopulationEstimateFromDataPoint( DataPoint dataPoint ){

        /* Remove the reference to the population estimate request handle from the data point. */
        PopulationEstimateRequestHandle requestHandle = dataPoint.getPopEstimateRequestHandle();

        PopulationEstimate popEstimate = requestHandle.getPopulationEstimate();

        /* If there is a population estimate in the list of population estimates, remove it because
           it is no longer needed by the data point (it has been discarded). */
        if( popEstimate != null ){

            mListPopEstimates.remove( popEstimate );
        }

        dataPoint.setPopEstimateRequestHandle( null );
    }

}
