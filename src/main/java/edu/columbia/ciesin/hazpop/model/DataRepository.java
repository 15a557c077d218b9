/*
 * Fetches recent earthquakes and volcano events from two public JSON feeds through Volley and
 * exposes each as LiveData; power plants come from a bundled raw resource instead. Each network
 * getter enqueues a fresh GET, returns its LiveData at once, and fills it later from the response
 * callback. A successful response is merged by id into the list already held, so entries from
 * earlier fetches persist and refetched ones replace their older copies. On a parse or network
 * failure the prior list, or an empty one, is emitted again. The retrieval timestamps change only
 * when a response parses fully.
 */
package edu.columbia.ciesin.hazpop.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import edu.columbia.ciesin.hazpop.HazpopApplication;
import edu.columbia.ciesin.hazpop.R;
import edu.columbia.ciesin.hazpop.util.FileUtil;
import edu.columbia.ciesin.hazpop.util.PowerPlantParser;
import edu.columbia.ciesin.hazpop.util.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class handles access to data for our application.  This includes
// reading from the network when required.
public class DataRepository {
    private final static String LOG_PREFIX = "HP: DataRepository";

    /**
     * GeoJSON feed read by getEarthquakes; each feature carries [longitude, latitude] coordinates
     * plus mag, place and url properties.
     */
    private final static String URL_EARTHQUAKES = "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/4.5_week.geojson";
    /**
     * Created lazily on the first getEarthquakes call and then reused, so every caller observes
     * the same instance.
     */
    private MutableLiveData<List<Earthquake>> mListEarthquakes = null;
    /**
     * Wall-clock milliseconds of the last fully parsed earthquake response; stays 0 until the
     * first success and is not touched by failures.
     */
    private long mEarthquakeRetrievalTimestampMillisecondsFrom1970 = 0;

    /**
     * Event feed read by getVolcanoes; each entry in its events array carries an id, a title,
     * optional sources and a geometries array.
     */
    private final static String URL_VOLCANOES = "https://eonet.sci.gsfc.nasa.gov/api/v2.1/categories/12?days=60";
    /**
     * Same lazy, shared LiveData arrangement as the earthquake list.
     */
    private MutableLiveData<List<Volcano>> mListVolcanoes = null;
    private long mVolcanoeRetrievalTimestampMillisecondsFrom1970 = 0;

    /**
     * 0 means no earthquake response has parsed yet.
     */
    public long getEarthquakeRetrievalTimestampMillisecondsFrom1970() {
        return mEarthquakeRetrievalTimestampMillisecondsFrom1970;
    }

    public long getVolcanoeRetrievalTimestampMillisecondsFrom1970() {
        return mVolcanoeRetrievalTimestampMillisecondsFrom1970;
    }

    /**
     * Reads and parses the bundled reactors resource synchronously on the calling thread, on every
     * call, with no caching. Returns null rather than an empty list when the resource text is null
     * or empty; otherwise it returns whatever the parser yields. The context is passed only to the
     * parser.
     */
    public List<PowerPlant> getPowerPlants(Context context) {
        String jsonData = FileUtil.getRawFileAsString(R.raw.reactors);
        List<PowerPlant> listPlants = null;
        if ((jsonData != null) && !jsonData.isEmpty()) {
            listPlants = PowerPlantParser.parsePowerPlants(context, jsonData);
        }
        return listPlants;
    }

    /**
     * Each call starts a new request, even if one is already in flight. Until the response
     * arrives, the returned LiveData still holds the previous list, or null on the very first
     * call.
     */
    public LiveData<List<Volcano>> getVolcanoes() {
        if (mListVolcanoes == null) {
            mListVolcanoes = new MutableLiveData<>();
        }
        // Snapshot taken before this request is queued; both callbacks merge into it or fall back
        // to it. With overlapping calls each callback uses its own snapshot, so the last response
        // to arrive sets the value.
        final List<Volcano> listPreviousVolcanoes = mListVolcanoes.getValue();

        RequestQueue requestQueue = VolleySingleton.getInstance(HazpopApplication.getAppContext()).getRequestQueue();

        // The request has no body; Volley parses the response text into a JSONObject before
        // onResponse, and routes HTTP, network or JSON parse errors to the error listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, URL_VOLCANOES, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<Volcano> listVolcanoes = new ArrayList<>();

                        try {
                            // Get the events from the "root" object
                            JSONArray events = response.getJSONArray("events");
                            // A missing id, title, geometries, coordinates or date throws
                            // JSONException and abandons the whole response, including events
                            // already parsed in this loop.
                            for (int j = 0; j < events.length(); j++) {
                                JSONObject currentEvent = events.getJSONObject(j);
                                String id = currentEvent.getString("id");
                                String title = currentEvent.getString("title");

                                String url = null;

                                JSONArray sources = null;
                                // An event with no sources key keeps url null.
                                if (currentEvent.has("sources")) {
                                    sources = currentEvent.getJSONArray("sources");
                                    // url is overwritten for each source, so it ends as the first
                                    // source that passes the test below. If none passes, it is the
                                    // last source's url, and an empty array leaves it null.
                                    // Example: sources A, B(id SIVolcano), C gives B's url; A and
                                    // B with no match also gives B's url.
                                    for (int i = 0; i < sources.length(); i++) {
                                        JSONObject source = sources.getJSONObject(i);
                                        String sourceId = source.getString("id");
                                        url = source.getString("url");
                                        // Both comparisons ignore case, on the url and on the
                                        // source id.
                                        if (url.toLowerCase().contains("si.edu") || sourceId.equalsIgnoreCase("SIVolcano")) {
                                            break;
                                        }
                                    }
                                }

                                // geometries is an array of points over time; only the first
                                // element is used.
                                JSONArray geometries = currentEvent.getJSONArray("geometries");
                                JSONObject geometryCurrent = geometries.getJSONObject(0);
                                JSONArray coords = geometryCurrent.getJSONArray("coordinates");
                                // GeoJSON positions are ordered [longitude, latitude], hence index
                                // 1 for latitude and 0 for longitude.
                                double latitude = coords.getDouble(1);
                                double longitude = coords.getDouble(0);
                                LatLng latLng = new LatLng(latitude, longitude);
                                // The date stays the raw string from the first geometry and is not
                                // parsed.
                                String date = geometryCurrent.getString("date");
                                listVolcanoes.add(new Volcano(id, latLng, title, date, url));
                            }

                            // avoid clearing existing list and losing history every time this is called.
                            int nbrPrevious = listPreviousVolcanoes != null ? listPreviousVolcanoes.size() : 0;
                            // With no previous data the freshly parsed list is used as is and
                            // keeps feed order.
                            if (nbrPrevious > 0) {
                                // Use a map to avoid duplicates by id.
                                HashMap<String,Volcano> mapVolcanoes = new HashMap<>();
                                // Previous entries go in first, so new entries with the same id
                                // overwrite them in the next loop, while ids absent from this
                                // response survive. Example: previous {a, b} and response {b', c}
                                // give {a, b', c}.
                                for(Volcano previousVolcano : listPreviousVolcanoes) {
                                    mapVolcanoes.put(previousVolcano.getId(), previousVolcano);
                                }
                                for(Volcano volcano : listVolcanoes) {
                                    // Don't check for presence, otherwise we never update entries
                                    // when we refresh!
                                    mapVolcanoes.put(volcano.getId(), volcano);
                                }
                                // HashMap values have no defined order, so after a merge the list
                                // no longer follows feed order.
                                listVolcanoes = new ArrayList<>(mapVolcanoes.values());
                            }

                            // setValue must run on the main thread and notifies active observers
                            // immediately with the merged list.
                            mListVolcanoes.setValue(listVolcanoes);
                            // Updated only on this fully parsed path, after the value is
                            // published.
                            mVolcanoeRetrievalTimestampMillisecondsFrom1970 =  System.currentTimeMillis();
                        } catch (JSONException e) {
                            // let observers know that there was a problem.
                            if (listPreviousVolcanoes == null) {
                                // TODO exception handling
                                mListVolcanoes.setValue(new ArrayList<Volcano>());
                            } else {
                                // Wipe out current data so UI can indicate to the user that there was a problem???
                                // or leave current data intact???
                                mListVolcanoes.setValue(listPreviousVolcanoes);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Covers HTTP, network and Volley parse failures: observers are notified again
                    // with the snapshot or an empty list, and the timestamp stays as it was.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // let observers know that there was a problem.
                        if (listPreviousVolcanoes == null) {
                            // TODO exception handling???
                            mListVolcanoes.setValue(new ArrayList<Volcano>());
                        } else {
                            // Wipe out current data so UI can indicate to the user that there was a problem???
                            // or leave current data intact???
                            mListVolcanoes.setValue(listPreviousVolcanoes);
                        }
                    }
                });
        // Turns off Volley's response cache, so each call goes to the network rather than being
        // answered from a stored copy.
        request.setShouldCache(false);
        // Uses a 15000 ms initial timeout and up to 2 retries, with the default backoff multiplier
        // lengthening the timeout on each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queuing is asynchronous; the callbacks run after this method has returned.
        requestQueue.add(request);
        // Returned before the response arrives; observers see the new list only when a callback
        // sets it.
        return mListVolcanoes;
    }

    /**
     * Same flow as getVolcanoes, applied to the earthquake feed: a new GET per call, an id-keyed
     * merge with the previous list, and a fallback to that list or an empty one on failure.
     */
    public LiveData<List<Earthquake>> getEarthquakes() {
        if (mListEarthquakes == null) {
            mListEarthquakes = new MutableLiveData<>();
        }
        // Snapshot captured by both callbacks for merging and fallback.
        final List<Earthquake> listPreviousEarthquakes = mListEarthquakes.getValue();

        RequestQueue requestQueue = VolleySingleton.getInstance(HazpopApplication.getAppContext()).getRequestQueue();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, URL_EARTHQUAKES, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<Earthquake> listEarthquakes = new ArrayList<>();

                        try {
                            // Each feature must supply geometry coordinates, an id, and properties
                            // mag, place and url. Any missing one, or a mag that is not a number,
                            // throws JSONException and drops the whole response.
                            JSONArray features = response.getJSONArray("features");
                            for (int j = 0; j < features.length(); j++) {
                                JSONObject currentFeature = features.getJSONObject(j);
                                JSONObject geometry = currentFeature.getJSONObject("geometry");
                                JSONArray coords = geometry.getJSONArray("coordinates");
                                // Same [longitude, latitude] order as in the volcano geometry.
                                double latitude = coords.getDouble(1);
                                double longitude = coords.getDouble(0);
                                LatLng latLng = new LatLng(latitude, longitude);
                                String id = currentFeature.getString("id");
                                JSONObject properties = currentFeature.getJSONObject("properties");
                                double magnitude = properties.getDouble("mag");
                                String place = properties.getString("place");
                                String url = properties.getString("url");
                                listEarthquakes.add(new Earthquake(id, latLng, place, magnitude, url));
                            }

                            // avoid clearing existing list and losing history every time this is called.
                            int nbrPrevious = listPreviousEarthquakes != null ? listPreviousEarthquakes.size() : 0;
                            // Same merge rule as for volcanoes: earlier earthquakes stay, a
                            // refetched id replaces its old entry, and the result takes HashMap
                            // value order.
                            if (nbrPrevious > 0) {
                                // Use a map to avoid duplicates by id.
                                HashMap<String,Earthquake> mapEarthquakes = new HashMap<>();
                                for(Earthquake previousEarthquake : listPreviousEarthquakes) {
                                    mapEarthquakes.put(previousEarthquake.getId(), previousEarthquake);
                                }
                                for(Earthquake earthquake : listEarthquakes) {
                                    // Don't check for presence, otherwise we never update entries
                                    // when we refresh!
                                    mapEarthquakes.put(earthquake.getId(), earthquake);
                                }
                                listEarthquakes = new ArrayList<>(mapEarthquakes.values());
                            }

                            // Observers receive the merged list; the timestamp below records this
                            // success.
                            mListEarthquakes.setValue(listEarthquakes);
                            mEarthquakeRetrievalTimestampMillisecondsFrom1970 =  System.currentTimeMillis();
                        } catch (JSONException e) {
                            // let observers know that there was a problem.
                            if (listPreviousEarthquakes == null) {
                                // TODO exception handling
                                mListEarthquakes.setValue(new ArrayList<Earthquake>());
                            } else {
                                // Wipe out current data so UI can indicate to the user that there was a problem???
                                // or leave current data intact???
                                mListEarthquakes.setValue(listPreviousEarthquakes);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // The failure path mirrors the volcano one: the snapshot or an empty list is
                    // emitted again, and the timestamp is kept.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // let observers know that there was a problem.
                        if (listPreviousEarthquakes == null) {
                            // TODO exception handling???
                            mListEarthquakes.setValue(new ArrayList<Earthquake>());
                        } else {
                            // Wipe out current data so UI can indicate to the user that there was a problem???
                            // or leave current data intact???
                            mListEarthquakes.setValue(listPreviousEarthquakes);
                        }
                    }
                });
        // Same no-cache, 15-second, two-retry policy as the volcano request.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
        // The shared LiveData is returned before the response arrives.
        return mListEarthquakes;
    }
}
