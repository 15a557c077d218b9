/*
 * Drives the whole app through AppDriver to check the base map, point and raster layer menus,
 * fetch caching, failure alerts and offline behaviour, plus the repository's merge of fetched
 * feeds. Each test starts a fresh app whose requests go to the replacement server. failRequests
 * breaks networking by replacing the JVM-wide default ProxySelector, and restoreNetwork puts the
 * original back, both after every test and in the middle of tests that need the network again.
 * checkMergeAndFailure is shared by the earthquake and volcano feeds through a fetch function and
 * a timestamp getter.
 */
package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.DataPoint;
import edu.columbia.ciesin.hazpop.model.DataRepository;
import edu.columbia.ciesin.hazpop.model.Earthquake;
import edu.columbia.ciesin.hazpop.model.PowerPlant;
import edu.columbia.ciesin.hazpop.model.Volcano;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToLongFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {

    /**
     * Read once, when the class loads and before any test has replaced it, so it always holds the
     * selector that reaches the server.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @After
    public void restoreNetwork() {
        // The selector is JVM-wide, so a failing one left in place would break every later test.
        ProxySelector.setDefault(DIRECT);
    }

    @Test
    public void baseMapMenuChecksTheCurrentTypeAndSetsTheChosenOne() {
        // startAccepted returns only once the dam markers exist, so the map and its menus are
        // ready.
        AppDriver app = AppDriver.startAccepted();
        // openMenu only opens the popup, so the checked item shows the current map type without
        // changing it.
        assertTrue(openMenu(app, R.id.btnBaseLayerSwitcher).findItem(R.id.BaseLayerStandard).isChecked());
        // Choosing an item must both set the map type and move the check mark, which the reopened
        // menu confirms.
        app.chooseMenuItem(R.id.btnBaseLayerSwitcher, R.id.BaseLayerSatellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.map.getMapType());
        Menu menu = openMenu(app, R.id.btnBaseLayerSwitcher);
        assertTrue(menu.findItem(R.id.BaseLayerSatellite).isChecked());
        assertFalse(menu.findItem(R.id.BaseLayerStandard).isChecked());
        app.chooseMenuItem(R.id.btnBaseLayerSwitcher, R.id.BaseLayerHybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, app.map.getMapType());
    }

    @Test
    public void powerPlantsShowOneMarkerPerPlantAndToggle() {
        AppDriver app = AppDriver.startAccepted();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        List<Marker> plants = app.markersTagged(PowerPlant.class);
        // One marker per plant, not per reactor, with the reactor count and total power in the
        // snippet.
        assertEquals(10, plants.size());
        assertEquals("1 Reactor, Total Power: 1198", titled(plants, "Sizewell B").getSnippet());
        assertEquals("6 Reactors, Total Power: 4696", titled(plants, "Fukushima Daiichi").getSnippet());
        // Choosing the checked layer again hides its markers rather than removing them.
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        assertEquals(0, visible(plants));
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        // The same Marker objects come back, so turning the layer on again shows the existing
        // markers instead of adding new ones.
        assertEquals(plants, app.markersTagged(PowerPlant.class));
        assertEquals(10, visible(plants));
    }

    @Test
    public void damsWaitHiddenFromStartAndToggleWithTheirLayer() {
        AppDriver app = AppDriver.startAccepted();
        // Dams are loaded at every start, before their layer is checked.
        List<Marker> dams = app.markersTagged(Dam.class);
        assertEquals(12, dams.size());
        // They stay hidden until the dam layer is checked.
        assertEquals(0, visible(dams));
        assertEquals("Nevada, United States", titled(dams, "Hoover").getSnippet());
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerDams);
        assertEquals(12, visible(dams));
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerDams);
        assertEquals(0, visible(dams));
    }

    @Test
    public void earthquakesLoadUnderTheSpinnerAndComeBackFromTheCache() {
        AppDriver app = AppDriver.startAccepted();
        View spinner = app.activity.findViewById(R.id.ProgressBar);
        // tapMenuItem leaves the main looper paused, so the response has not been delivered and
        // the spinner can be seen while the fetch runs.
        app.tapMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // waitFor runs the looper until the response hides the spinner.
        app.waitFor(() -> spinner.getVisibility() == View.GONE);
        List<Marker> quakes = app.markersTagged(Earthquake.class);
        assertEquals(6, quakes.size());
        assertEquals("Magnitude: 6.20", titled(quakes, "113 km WSW of Tual, Indonesia").getSnippet());
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        assertEquals(0, visible(quakes));
        // Turning the layer on again within the cache's life starts no fetch: without running the
        // looper the spinner is already gone and all six markers are visible again.
        app.tapMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(quakes, app.markersTagged(Earthquake.class));
        assertEquals(6, visible(quakes));
    }

    @Test
    public void volcanoesShowTheEventDateAndTheSmithsonianPage() {
        AppDriver app = AppDriver.startAccepted();
        View spinner = app.activity.findViewById(R.id.ProgressBar);
        app.tapMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerVolcanoes);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        app.waitFor(() -> spinner.getVisibility() == View.GONE);
        List<Marker> volcanoes = app.markersTagged(Volcano.class);
        assertEquals(5, volcanoes.size());
        Marker etna = titled(volcanoes, "Etna Volcano, Italy");
        // The snippet holds the event date as the feed gives it.
        assertEquals("2026-12-06T00:00:00Z", etna.getSnippet());
        assertEquals("https://volcano.si.edu/volcano.cfm?vn=211060", ((Volcano) etna.getTag()).getUrlDetailsPage());
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerVolcanoes);
        assertEquals(0, visible(volcanoes));
        app.tapMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerVolcanoes);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(volcanoes, app.markersTagged(Volcano.class));
        assertEquals(5, visible(volcanoes));
    }

    @Test
    public void failedFetchesAlertOopsAndTheNextCheckFetchesAgain() {
        AppDriver app = AppDriver.startAccepted();
        View spinner = app.activity.findViewById(R.id.ProgressBar);
        // Every request from here on fails until restoreNetwork.
        failRequests();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerVolcanoes);
        app.waitFor(() -> spinner.getVisibility() == View.GONE);
        // latestAlert joins title and message as "title: message".
        assertEquals("Oops: Sorry, error retrieving volcanoes or no volcanoes to display.", AppDriver.latestAlert());
        // The neutral button closes the alert, so the next latestDialog is the earthquake alert
        // and not this one.
        AppDriver.press(AppDriver.latestDialog(), Dialog.BUTTON_NEUTRAL);
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        app.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Oops: Sorry, error retrieving earthquakes or no earthquakes to display.", AppDriver.latestAlert());
        // Requests reach the server again from here.
        restoreNetwork();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        // a failed fetch sets no retrieval time, so the cache counts as expired
        app.tapMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        // This second toggle starts a fetch, shown by the spinner while the looper is still
        // paused.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Success is seen as all six earthquake markers visible.
        app.waitFor(() -> visible(app.markersTagged(Earthquake.class)) == 6);
    }

    @Test
    public void offlineLayersAlertAndStayUnchecked() {
        AppDriver app = AppDriver.startAccepted();
        Context context = app.activity.getApplicationContext();
        // With no active network info the app treats the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Pairs of the button that opens a menu and the item to choose in it.
        int[][] layers = {{R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes},
                {R.id.btnDataLayerSwitcher, R.id.dataLayerVolcanoes}, {R.id.btnRasterLayerSwitcher, R.id.rasterLayerFires}};
        for (int[] layer : layers) {
            app.chooseMenuItem(layer[0], layer[1]);
            // The alert must be on screen, not only created.
            assertTrue(AppDriver.latestDialog().isShowing());
            assertEquals("Internet Not Available: Your device is currently not connected to the internet.",
                    AppDriver.latestAlert());
            AppDriver.press(AppDriver.latestDialog(), Dialog.BUTTON_NEUTRAL);
            // The layer whose fetch was refused must not be left checked.
            assertFalse(openMenu(app, layer[0]).findItem(layer[1]).isChecked());
        }
        // The fire layer refused offline must not have added a tile overlay.
        assertTrue(app.map.getTileOverlays().isEmpty());
    }

    @Test
    public void rasterLayersAddTileOverlaysWithTheirTileUrlsAndHide() {
        AppDriver app = AppDriver.startAccepted();
        // Four menu items give five overlays: the fire item adds two, one for yesterday and one
        // for the day before, as the TIME checks below show.
        int[] layers = {R.id.rasterLayerPopCount, R.id.rasterLayerFires, R.id.rasterLayerAod, R.id.rasterLayerBoundaries};
        for (int layer : layers) {
            app.chooseMenuItem(R.id.btnRasterLayerSwitcher, layer);
        }
        List<TileOverlay> overlays = app.map.getTileOverlays();
        assertEquals(5, overlays.size());
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Tile x 0, y 0 at zoom 1 is the north-west quarter of the world: latitude 0 to 85.051129,
        // the Web Mercator limit, and longitude -180 to 0, sent latitude first.
        String fireBox = "BBOX=0.000000,-180.000000,85.051129,0.000000&CRS=epsg:4326";
        // Each assertTile asks the overlay's provider for tile x 0, y 0, zoom 1.
        assertTile(overlays.get(0), "GPW_Population_Count", "/MapServer/tile/1/0/0");
        assertTile(overlays.get(1), "gibs.earthdata.nasa.gov", fireBox, "&TIME=" + yesterday);
        assertTile(overlays.get(2), "gibs.earthdata.nasa.gov", fireBox, "&TIME=" + LocalDate.now().minusDays(2));
        // A template provider; the date and the z, y and x placeholders 1, 0 and 0 are filled into
        // the path.
        assertTile(overlays.get(3), "_AOD/default/" + yesterday + "/GoogleMapsCompatible_Level6/1/0/0.png");
        // Traced through getBoundingBox at zoom 1: tile size is 2 × 20037508.34 / 2 = 20037508.34,
        // so minX -20037508.34, maxX 0, minY 0, maxY 20037508.34.
        assertTile(overlays.get(4), "sciencebase.gov",
                "BBOX=-20037508.340000,0.000000,0.000000,20037508.340000&CRS=EPSG:3857&LAYERS=sb:Plate_Boundaries");
        // Choosing each checked layer again must hide its overlays.
        for (int layer : layers) {
            app.chooseMenuItem(R.id.btnRasterLayerSwitcher, layer);
        }
        // The overlay objects listed before hiding are checked, so they are kept and made
        // invisible rather than removed.
        assertTrue(overlays.stream().noneMatch(TileOverlay::isVisible));
    }

    @Test
    public void feedsMergeByIdAndKeepTheirListWhenAFetchFails() {
        // No EULA press or wait for dams: this test only needs the server and a main looper to
        // run.
        AppDriver app = new AppDriver();
        // Earthquake A has an id not in the feed, while B's id is one the feed holds.
        checkMergeAndFailure(app, DataRepository::getEarthquakes,
                DataRepository::getEarthquakeRetrievalTimestampMillisecondsFrom1970,
                new Earthquake("A", new LatLng(1, 1), "A", 5, ""),
                new Earthquake("us7000r27q", new LatLng(1, 1), "B", 5, ""), "113 km WSW of Tual, Indonesia", 6);
        // checkMergeAndFailure ends with requests failing, so the volcano run needs the network
        // back.
        restoreNetwork();
        checkMergeAndFailure(app, DataRepository::getVolcanoes,
                DataRepository::getVolcanoeRetrievalTimestampMillisecondsFrom1970,
                new Volcano("A", new LatLng(1, 1), "A", "", ""),
                new Volcano("EONET_6481", new LatLng(1, 1), "B", "", ""), "Etna Volcano, Italy", 5);
    }

    /** Fetches, sets {a, b} where b's id is in the feed, fetches {b', ...} again, then fails fetches. */
    @SuppressWarnings("unchecked")
    private static <T extends DataPoint> void checkMergeAndFailure(AppDriver app,
            Function<DataRepository, LiveData<List<T>>> fetch, ToLongFunction<DataRepository> fetchedAt,
            T a, T b, String fetchedTitleOfB, int fetched) {
        // A new repository has fetched nothing yet, so the first call starts a fetch.
        DataRepository repo = new DataRepository();
        // The cast relies on the repository handing out a MutableLiveData, which lets the test set
        // a value directly.
        MutableLiveData<List<T>> live = (MutableLiveData<List<T>>) fetch.apply(repo);
        // Every value delivered to the observer is appended, so the list size counts deliveries.
        List<List<T>> seen = record(live);
        // The first delivery is the initial fetch's result.
        app.waitFor(() -> seen.size() == 1);
        // setValue delivers at once on the main thread, making the second delivery {a, b}.
        live.setValue(Arrays.asList(a, b));
        // This fetch must merge the feed into {a, b} instead of replacing it.
        fetch.apply(repo);
        app.waitFor(() -> seen.size() == 3);
        List<T> merged = seen.get(2);
        // For earthquakes: six feed points plus A, which the feed lacks, gives 7; B is not counted
        // again because its id matches a feed point.
        assertEquals(fetched + 1, merged.size());
        assertTrue(merged.contains(a));
        // The feed's point has replaced B, so the title is the feed's and not "B".
        assertEquals(fetchedTitleOfB, merged.stream().filter(p -> p.getId().equals(b.getId())).findFirst().get().getTitle());
        // Timestamp of the last successful fetch, which a failure must not change.
        long stamp = fetchedAt.applyAsLong(repo);
        failRequests();
        fetch.apply(repo);
        // A failed fetch on a repository that never fetched, to see what it delivers.
        List<List<T>> first = record(fetch.apply(new DataRepository()));
        app.waitFor(() -> seen.size() == 4 && first.size() == 1);
        // On failure the repository delivers its previous list unchanged.
        assertEquals(merged, seen.get(3));
        assertEquals(stamp, fetchedAt.applyAsLong(repo));
        // With nothing fetched before, a failure delivers an empty list.
        assertEquals(Collections.emptyList(), first.get(0));
    }

    /** Sends every HTTP request through a proxy on a closed local port, so fetches fail at once. */
    private static void failRequests() {
        // Port 0 makes the server take any free port.
        ReplacementServer closed = ReplacementServer.start(0);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getPort()));
        // Stopping the server leaves nothing listening, so connecting to the proxy is refused.
        closed.stop();
        // Plain HTTP connections consult the default ProxySelector, so the app's requests route
        // through this one too.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The same dead proxy for every URI, the server's included.
                return Collections.singletonList(proxy);
            }

            // Failures are ignored so the selector keeps returning the dead proxy.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static <T> List<List<T>> record(LiveData<List<T>> live) {
        List<List<T>> values = new ArrayList<>();
        // observeForever is not tied to a lifecycle, so recording runs for the rest of the test.
        live.observeForever(values::add);
        return values;
    }

    /**
     * Clicks the button only, leaving the popup open without choosing an item.
     */
    private static Menu openMenu(AppDriver app, int buttonId) {
        app.activity.findViewById(buttonId).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static Marker titled(List<Marker> markers, String title) {
        // Fails with NoSuchElementException when no marker has that title.
        return markers.stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private static long visible(List<Marker> markers) {
        // Count of the given markers now shown on the map.
        return markers.stream().filter(Marker::isVisible).count();
    }

    private static void assertTile(TileOverlay overlay, String... parts) {
        // The URL doubles as the failure message, so a wrong part shows the whole URL.
        String url = ((UrlTileProvider) overlay.getTileProvider()).getTileUrl(0, 0, 1).toString();
        for (String part : parts) {
            assertTrue(url, url.contains(part));
        }
    }
}
