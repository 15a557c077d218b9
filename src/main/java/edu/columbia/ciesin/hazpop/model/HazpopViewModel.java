/*
 * Holds UI state in an AndroidViewModel: the repository behind earthquakes, volcanoes and power
 * plants, the dam LiveData, a fixed set of layer descriptors and the user-defined points. The
 * constructor starts the dam load on a background thread. init must be called before any method
 * that uses the repository, the layer maps or the user points, since those fields are null until
 * it runs. Layer descriptors are built once and looked up by view id or by LayerName, so selection
 * flags set on them last as long as the view model. Also builds WMS providers for the fire and
 * plate-boundary layers.
 */
package edu.columbia.ciesin.hazpop.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import com.google.android.gms.maps.model.LatLng;

import edu.columbia.ciesin.hazpop.R;
import edu.columbia.ciesin.hazpop.util.PopulationEstimateRunner;
import edu.columbia.ciesin.hazpop.util.WMSProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class HazpopViewModel extends AndroidViewModel {
    private final static String LOG_PREFIX = "HP: HazpopViewModel";

    /**
     * Created in init and null before it, so getPowerPlants, getEarthquakes, getVolcanoes and the
     * timestamp getters all need init to have run.
     */
    private DataRepository mDataRepository;

    private List<LayerInfo> mDataLayers;
    private List<LayerInfo> mRasterLayers;
    /**
     * Keyed by view resource ids such as R.id.dataLayerDams; filled by createLayerInfoObjects.
     */
    private HashMap<Integer, LayerInfo> mMapLayerIdToLayerInfo;
    private HashMap<LayerInfo.LayerName,LayerInfo> mMapLayerNameToLayerInfo;

    private LiveDataDams mDams;

    /**
     * Keyed by point name, so each name maps to at most one point; created in init.
     */
    private HashMap<String, UserDefinedDataPoint> mMapNameToUserDefinedDataPoint;

    public HazpopViewModel(Application app) {
        super(app);
        // LiveDataDams starts reading and parsing the dam resource on its own thread right away,
        // so dams load independently of init.
        mDams = new LiveDataDams(app);
    }

    /**
     * Calling it again replaces the repository, every layer descriptor (which resets its
     * selection) and all user-defined points.
     */
    public void init() {
        mDataRepository = new DataRepository();
        createLayerInfoObjects();
        mMapNameToUserDefinedDataPoint = new HashMap<>();
    }

    public PopulationEstimateRunner getPopulationEstimateRunner() {
        return PopulationEstimateRunner.getInstance();
    }

    /**
     * Rebuilds only when the list is null, and that rebuild also replaces both lookup maps.
     */
    public List<LayerInfo> getDataLayers() {
        if(mDataLayers == null) {
            createLayerInfoObjects();
        }
        return mDataLayers;
    }

    public List<LayerInfo> getRasterLayers() {
        if(mRasterLayers == null) {
            createLayerInfoObjects();
        }
        return mRasterLayers;
    }

    /**
     * Returns null for an id not registered in createLayerInfoObjects.
     */
    public LayerInfo getLayerInfoById(int id) {
        return mMapLayerIdToLayerInfo.get(id);
    }

    /**
     * LayerNameMonitoredRegions has no descriptor, so it yields null.
     */
    public LayerInfo getLayerInfoByName(LayerInfo.LayerName name) {
        return mMapLayerNameToLayerInfo.get(name);
    }

    public LiveData<List<Dam>> getDams() {
        return mDams;
    }

    /**
     * Parses the resource again on the calling thread each time, and may return null; see
     * DataRepository.getPowerPlants.
     */
    public List<PowerPlant> getPowerPlants() {
        return mDataRepository.getPowerPlants(getApplication());
    }

    /**
     * Builds the TIME value by moving the current date back daysAgo days in the default time zone,
     * with Calendar handling month and year rollover, then formatting it as yyyy-MM-dd. daysAgo 0
     * gives today, 3 gives the date three days earlier, and a negative value moves forward.
     */
    public WMSProvider getWmsProviderForFires(int daysAgo) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 0 - daysAgo);
        final String timeParamValue = sdf.format(calendar.getTime());

        // Double-brace initialisation creates an anonymous HashMap subclass, which is why the
        // serial warning is suppressed.
        @SuppressWarnings("serial")
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("TIME", timeParamValue);
        }};
        // Requests the thermal anomalies layer in EPSG:4326 with the TIME parameter added;
        // generateLatLongBoundingBox(true) is set on this provider only.
        WMSProvider wmsProviderForFires = new WMSProvider()
                .url("https://gibs.earthdata.nasa.gov/wms/epsg4326/best/wms.cgi")
                .crs("epsg:4326")
                .additionalParams(params)
                .generateLatLongBoundingBox(true)
                .layers("MODIS_Aqua_Thermal_Anomalies_All");
        return wmsProviderForFires;
    }

    public WMSProvider getWmsProviderForPlateBoundaries() {
        // Unlike the fires provider, no CRS or extra parameters are set here, and styles is passed
        // null explicitly.
        WMSProvider wmsProvider = new WMSProvider()
                .url("https://www.sciencebase.gov/catalogMaps/mapping/ows/4f4e4a48e4b07f02db62303e")
                .styles(null)
                .layers("sb:Plate_Boundaries");
        return wmsProvider;
    }

    /**
     * Every call starts a new network fetch but returns the same LiveData, so calling again
     * refreshes what existing observers see.
     */
    public LiveData<List<Earthquake>> getEarthquakes() {
        return mDataRepository.getEarthquakes();
    }

    public long getEarthquakeRetrievalTimestampMillisecondsFrom1970() {
        return mDataRepository.getEarthquakeRetrievalTimestampMillisecondsFrom1970();
    }

    public long getVolcanoeRetrievalTimestampMillisecondsFrom1970() {
        return mDataRepository.getVolcanoeRetrievalTimestampMillisecondsFrom1970();
    }

    public LiveData<List<Volcano>> getVolcanoes() {
        return mDataRepository.getVolcanoes();
    }

    /**
     * Adds each descriptor to one of the two lists and to both lookup maps; all eight start
     * unselected. The data list holds plants, dams, earthquakes and volcanoes; the raster list
     * holds population count, fires, aerosol optical depth and plate boundaries, each in that
     * order.
     */
    private void createLayerInfoObjects() {
        mMapLayerIdToLayerInfo = new HashMap<>();
        mMapLayerNameToLayerInfo = new HashMap<>();

        mDataLayers = new ArrayList<>();
        LayerInfo layerInfoPlants = new LayerInfo(LayerInfo.LayerType.LayerTypeData, LayerInfo.LayerName.LayerNamePowerPlants, false);
        mDataLayers.add(layerInfoPlants);
        mMapLayerIdToLayerInfo.put(R.id.dataLayerPlants, layerInfoPlants);
        mMapLayerNameToLayerInfo.put(layerInfoPlants.getLayerName(), layerInfoPlants);

        LayerInfo layerInfoDams = new LayerInfo(LayerInfo.LayerType.LayerTypeData, LayerInfo.LayerName.LayerNameDams, false);
        mDataLayers.add(layerInfoDams);
        mMapLayerIdToLayerInfo.put(R.id.dataLayerDams, layerInfoDams);
        mMapLayerNameToLayerInfo.put(layerInfoDams.getLayerName(), layerInfoDams);

        LayerInfo layerInfoEarthquakes = new LayerInfo(LayerInfo.LayerType.LayerTypeData, LayerInfo.LayerName.LayerNameEarthquakes, false);
        mDataLayers.add(layerInfoEarthquakes);
        mMapLayerIdToLayerInfo.put(R.id.dataLayerEarthquakes, layerInfoEarthquakes);
        mMapLayerNameToLayerInfo.put(layerInfoEarthquakes.getLayerName(), layerInfoEarthquakes);

        LayerInfo layerInfoVolcanoes = new LayerInfo(LayerInfo.LayerType.LayerTypeData, LayerInfo.LayerName.LayerNameVolcanoes, false);
        mDataLayers.add(layerInfoVolcanoes);
        mMapLayerIdToLayerInfo.put(R.id.dataLayerVolcanoes, layerInfoVolcanoes);
        mMapLayerNameToLayerInfo.put(layerInfoVolcanoes.getLayerName(), layerInfoVolcanoes);

        mRasterLayers = new ArrayList<>();
        LayerInfo layerInfoPopCount = new LayerInfo(LayerInfo.LayerType.LayerTypeRaster, LayerInfo.LayerName.LayerNamePopulationCount, false);
        mRasterLayers.add(layerInfoPopCount);
        mMapLayerIdToLayerInfo.put(R.id.rasterLayerPopCount, layerInfoPopCount);
        mMapLayerNameToLayerInfo.put(layerInfoPopCount.getLayerName(), layerInfoPopCount);

        LayerInfo layerInfoFires = new LayerInfo(LayerInfo.LayerType.LayerTypeRaster, LayerInfo.LayerName.LayerNameActiveFire, false);
        mRasterLayers.add(layerInfoFires);
        mMapLayerIdToLayerInfo.put(R.id.rasterLayerFires, layerInfoFires);
        mMapLayerNameToLayerInfo.put(layerInfoFires.getLayerName(), layerInfoFires);

        LayerInfo layerInfoAod = new LayerInfo(LayerInfo.LayerType.LayerTypeRaster, LayerInfo.LayerName.LayerNameAerosolOpticalDepth, false);
        mRasterLayers.add(layerInfoAod);
        mMapLayerIdToLayerInfo.put(R.id.rasterLayerAod, layerInfoAod);
        mMapLayerNameToLayerInfo.put(layerInfoAod.getLayerName(), layerInfoAod);

        LayerInfo layerInfoBoundaries = new LayerInfo(LayerInfo.LayerType.LayerTypeRaster, LayerInfo.LayerName.LayerNamePlateBoundaries, false);
        mRasterLayers.add(layerInfoBoundaries);
        mMapLayerIdToLayerInfo.put(R.id.rasterLayerBoundaries, layerInfoBoundaries);
        mMapLayerNameToLayerInfo.put(layerInfoBoundaries.getLayerName(), layerInfoBoundaries);
    }

    /**
     * A second point with the same name replaces the first one in the map.
     */
    public UserDefinedDataPoint createUserDefinedDataPoint(String name, LatLng position) {
        UserDefinedDataPoint userDefinedDataPoint = new UserDefinedDataPoint(name, position);
        mMapNameToUserDefinedDataPoint.put(name, userDefinedDataPoint);
        return userDefinedDataPoint;
    }

    public UserDefinedDataPoint getUserDefinedDataPointByName(String name) {
        return mMapNameToUserDefinedDataPoint.get(name);
    }

    public List<UserDefinedDataPoint> getUserDefinedDataPoints() {
        // Returns a new list, so changes to it do not touch the map; its order follows HashMap
        // iteration, not creation order.
        return new ArrayList<UserDefinedDataPoint>(mMapNameToUserDefinedDataPoint.values());
    }
}
