/*
 * Robolectric tests of the points a user adds to the map and what can be done with them. They
 * cover naming, taps on the my-location dot, the marker options sheet and radius circles. They
 * also cover population estimates, including the cap on concurrent requests and what happens
 * offline or on a service error. Each test starts with the agreement already accepted and drives
 * the map through the listener methods of app.mapFragment. The helpers at the end chain together:
 * addPoint long-clicks and then names the point, options opens the sheet through the info window,
 * circleDialog opens the radius dialog from that sheet, and drawCircle sets and confirms a radius.
 */
package edu.columbia.ciesin.hazpop;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.DataPoint;
import edu.columbia.ciesin.hazpop.model.UserDefinedDataPoint;
import edu.columbia.ciesin.hazpop.util.PopulationEstimateRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class UserPointsTest {

    /**
     * HOME is also where the first my-location tap lands in the location test; the estimates
     * expected around NAPLES are fixed figures.
     */
    private static final LatLng HOME = new LatLng(10, 20);
    private static final LatLng NAPLES = new LatLng(40.85, 14.27);

    @Test
    public void longPressAsksForANameAndOkAddsThatPoint() {
        AppDriver app = AppDriver.startAccepted();
        Marker home = addPoint(app, HOME, "Home");
        assertEquals("Home", home.getTitle());
        assertEquals(HOME, home.getPosition());

        app.mapFragment.onMapLongClick(NAPLES);
        // Cancelling the name prompt adds nothing, so only Home remains.
        AppDriver.press(AppDriver.latestDialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals(1, app.markersTagged(UserDefinedDataPoint.class).size());
    }

    @Test
    public void pointNamesAreMadeUnique() {
        AppDriver app = AppDriver.startAccepted();
        // Traced: a repeated name gets #1 and then #2. A blank or whitespace-only name becomes
        // Unnamed User Point and is numbered the same way. Dock #1 is kept as typed, and Dock
        // stays plain because no point is yet named exactly Dock.
        String[] typed = {"Home", "Home", "Home", " ", "", "Dock #1", "Dock"};
        String[] named = {"Home", "Home #1", "Home #2", "Unnamed User Point", "Unnamed User Point #1", "Dock #1", "Dock"};
        for (int i = 0; i < typed.length; i++) {
            assertEquals(named[i], addPoint(app, new LatLng(i, i), typed[i]).getTitle());
        }
    }

    @Test
    public void grantedLocationShowsMyLocationWhoseTapOffersANewPointOrOpensANearOne() {
        AppDriver app = AppDriver.startAccepted();
        // The app asks for coarse location on start, and the map's my-location layer stays off
        // until a granted result arrives.
        PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        assertFalse(app.map.isMyLocationEnabled());
        // The test both grants the permission through the shadow and delivers the request result
        // itself; only after both is the layer on.
        shadowOf(app.activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        app.activity.onRequestPermissionsResult(asked.requestCode, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PERMISSION_GRANTED});
        assertTrue(app.map.isMyLocationEnabled());

        // With no user point nearby, the tap opens a sheet offering to create one. Its estimate
        // button goes through the name prompt and then the radius dialog.
        app.mapFragment.onMyLocationClick(location(10, 20));
        Dialog sheet = AppDriver.latestDialog();
        assertEquals("Create Point", text(sheet, R.id.btnCreateUserPoint));
        sheet.findViewById(R.id.btnCreateUserPointGetPopEstimate).performClick();
        Marker here = name(app, "Here");
        assertEquals("Here", here.getTitle());
        Dialog size = AppDriver.latestDialog();
        // The radius dialog opens at its default of 503 km, and 503 times 0.621371 gives 312.55
        // miles.
        assertEquals("Radius = 503 km or 312.55 miles", text(size, R.id.txtRadius));
        // Cancelling the radius keeps the named point, which the next taps find, but leaves it
        // without a circle.
        AppDriver.press(size, Dialog.BUTTON_NEGATIVE);

        // 0.0008 degrees of latitude is about 89 m, near enough that the tap opens the existing
        // point's info window instead of offering a new point.
        app.mapFragment.onMyLocationClick(location(10.0008, 20));
        assertTrue(here.isInfoWindowShown());
        here.hideInfoWindow();
        // 0.0012 degrees, about 133 m, is too far, so the create sheet appears again; the cut-off
        // lies between these two distances.
        app.mapFragment.onMyLocationClick(location(10.0012, 20));
        assertFalse(here.isInfoWindowShown());
        assertEquals("Create Point", text(AppDriver.latestDialog(), R.id.btnCreateUserPoint));
    }

    @Test
    public void markerOptionsOfferWhatThePointsStateAllows() {
        AppDriver app = AppDriver.startAccepted();
        // Dams show Details while user points hide it; once a point has a circle, Draw Circle
        // becomes Change Circle Size and Remove Circle appears.
        Dialog dam = options(app, app.markersTagged(Dam.class).get(0));
        assertEquals("Details|Population Estimate|Draw Circle|-|", sheet(dam));
        Marker home = addPoint(app, HOME, "Home");
        Dialog user = options(app, home);
        assertEquals("-|Population Estimate|Draw Circle|-|", sheet(user));
        // Cancel only closes the sheet.
        user.findViewById(R.id.btnCancel).performClick();
        assertFalse(user.isShowing());
        drawCircle(app, home, 50);
        assertEquals("-|Population Estimate|Change Circle Size|Remove Circle|", sheet(options(app, home)));
    }

    @Test
    public void circleIsDrawnResizedAndRemovedThroughTheOptions() {
        AppDriver app = AppDriver.startAccepted();
        Marker home = addPoint(app, HOME, "Home");
        // Opening the radius dialog already puts a preview circle of the default 503 km on the
        // map, with its radius in metres.
        Dialog size = circleDialog(app, home);
        assertEquals("Radius = 503 km or 312.55 miles", text(size, R.id.txtRadius));
        assertEquals(503000, app.map.getCircles().get(0).getRadius(), 0);
        SeekBar bar = size.findViewById(R.id.seekBarRadius);
        // One step of the bar is 1 km: 504 km gives 313.17 miles.
        bar.setProgress(bar.getProgress() + 1);
        assertEquals("Radius = 504 km or 313.17 miles", text(size, R.id.txtRadius));
        // Cancelling takes the preview circle off again.
        AppDriver.press(size, Dialog.BUTTON_NEGATIVE);
        assertTrue(app.map.getCircles().isEmpty());

        size = circleDialog(app, home);
        ((SeekBar) size.findViewById(R.id.seekBarRadius)).setProgress(45);
        // Progress 45 shows 50 km, so the bar's zero stands for 5 km; the circle follows the bar
        // while the dialog is open.
        assertEquals("Radius = 50 km or 31.07 miles", text(size, R.id.txtRadius));
        assertEquals(50000, app.map.getCircles().get(0).getRadius(), 0);
        AppDriver.press(size, Dialog.BUTTON_POSITIVE);
        Circle circle = onlyCircle(app);
        assertEquals(50000, circle.getRadius(), 0);
        // A kept circle is clickable, and clicking it shows its point's info window.
        assertTrue(circle.isClickable());
        app.mapFragment.onCircleClick(circle);
        assertTrue(home.isInfoWindowShown());

        // Drawing again replaces the circle rather than adding a second one, as onlyCircle checks.
        drawCircle(app, home, 100);
        assertEquals(100000, onlyCircle(app).getRadius(), 0);
        options(app, home).findViewById(R.id.btnCircleRemove).performClick();
        assertTrue(app.map.getCircles().isEmpty());
        // With the circle gone, the sheet offers Draw Circle again.
        assertEquals("-|Population Estimate|Draw Circle|-|", sheet(options(app, home)));
    }

    @Test
    public void estimateOfTheCircleIsShownInSnackbarAndInfoWindow() {
        AppDriver app = AppDriver.startAccepted();
        Marker naples = addPoint(app, NAPLES, "Naples");
        drawCircle(app, naples, 20);
        // Starting an estimate shows the progress bar. While it runs, the estimate and resize
        // buttons are disabled and Remove Circle is hidden.
        options(app, naples).findViewById(R.id.btnPopEstimate).performClick();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.ProgressBar).getVisibility());
        assertEquals("-|(View Population Estimate)|(Change Circle Size)|-|", sheet(options(app, naples)));

        // The estimate ends some time later, so the test waits until the snackbar text view
        // exists.
        app.waitFor(() -> app.activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        String snack = text(app.activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        // A 20 km circle is reported as radius 20000, in metres; only the start of the message is
        // compared.
        assertTrue(snack, snack.startsWith("population: 2369000, latitude: 40.85, longitude: 14.27, radius: 20000"));
        assertEquals(View.GONE, app.activity.findViewById(R.id.ProgressBar).getVisibility());
        // The snackbar action shows the point's info window, where the population is grouped by
        // thousands and the land area is given in km2.
        app.activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("Population: 2,369,000", text(naples.getInfoWindowView(), R.id.txtPopulation));
        assertEquals("Land Area: 1,255 km2", text(naples.getInfoWindowView(), R.id.txtLandarea));

        naples.hideInfoWindow();
        Dialog done = options(app, naples);
        // With an estimate kept, the button reads View Population Estimate, and clicking it shows
        // the stored figure at once.
        assertEquals("-|View Population Estimate|Change Circle Size|Remove Circle|", sheet(done));
        done.findViewById(R.id.btnPopEstimate).performClick();
        assertEquals("Population: 2,369,000", text(naples.getInfoWindowView(), R.id.txtPopulation));
    }

    @Test
    public void estimatesAreCappedAndNeedTheInternet() {
        AppDriver app = AppDriver.startAccepted();
        PopulationEstimateRunner runner = PopulationEstimateRunner.getInstance();
        // Waits until nothing is pending so that the count below starts from zero.
        app.waitFor(() -> runner.getNbrPendingPopulationEstimates() == 0);
        for (int i = 0; i < 4; i++) {
            // Four points each get a 10 km circle, so each estimate starts straight from the sheet
            // without a radius dialog.
            drawCircle(app, addPoint(app, new LatLng(i, i), "P"), 10);
        }
        List<Marker> points = app.markersTagged(UserDefinedDataPoint.class);
        for (int i = 0; i < 4; i++) {
            options(app, points.get(i)).findViewById(R.id.btnPopEstimate).performClick();
        }
        // Only three requests run at once: the fourth is refused with an alert, and its point gets
        // no request handle.
        assertEquals(3, runner.getNbrPendingPopulationEstimates());
        assertTrue(AppDriver.latestAlert().startsWith("Max Requests Already Running: "));
        assertNull(point(points.get(3)).getPopEstimateRequestHandle());
        app.waitFor(() -> runner.getNbrPendingPopulationEstimates() == 0);
        // Once all requests finish, the third point holds its estimate.
        assertTrue(point(points.get(2)).hasPopEstimate());

        Marker noCircle = addPoint(app, HOME, "Offline");
        // A point without a circle opens the radius dialog first. The connection loss is caught
        // when OK is pressed, ending in the no-internet alert and no request handle.
        options(app, noCircle).findViewById(R.id.btnPopEstimate).performClick();
        Dialog size = AppDriver.latestDialog();
        ConnectivityManager net = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(net).setActiveNetworkInfo(null); // lost while the radius dialog is open
        AppDriver.press(size, Dialog.BUTTON_POSITIVE);
        assertEquals("Internet Not Available: Your device is currently not connected to the internet.", AppDriver.latestAlert());
        assertNull(point(noCircle).getPopEstimateRequestHandle());

        int circles = app.map.getCircles().size();
        // Offline, the estimate button of a point without a circle alerts at once and draws no
        // preview circle, so the circle count stays as before.
        options(app, addPoint(app, NAPLES, "Offline too")).findViewById(R.id.btnPopEstimate).performClick();
        assertTrue(AppDriver.latestAlert().startsWith("Internet Not Available: "));
        assertEquals(circles, app.map.getCircles().size());
    }

    @Test
    public void aServiceErrorIsReportedAndThePointCanAskAgain() {
        AppDriver app = AppDriver.startAccepted();
        Marker broken = addPoint(app, HOME, "Broken");
        // A circle whose ring the service cannot read: its radius is not a number.
        point(broken).setCircle(app.map.addCircle(new CircleOptions().center(HOME).radius(Double.NaN)));
        options(app, broken).findViewById(R.id.btnPopEstimate).performClick();
        // The failed request clears the point's handle and raises an alert.
        app.waitFor(() -> point(broken).getPopEstimateRequestHandle() == null);
        assertTrue(AppDriver.latestAlert().startsWith("Population Estimate Error: "));
        // The sheet then offers Population Estimate, enabled again, so the point can retry.
        assertEquals("-|Population Estimate|Change Circle Size|Remove Circle|", sheet(options(app, broken)));
    }

    @Test
    public void changingOrRemovingTheCircleDropsTheEstimate() {
        AppDriver app = AppDriver.startAccepted();
        Marker naples = addPoint(app, NAPLES, "Naples");
        DataPoint point = point(naples);
        // Without a circle, the estimate opens the radius dialog; OK at the default 503 km draws
        // the circle and starts the request.
        options(app, naples).findViewById(R.id.btnPopEstimate).performClick();
        AppDriver.press(AppDriver.latestDialog(), Dialog.BUTTON_POSITIVE);
        app.waitFor(point::hasPopEstimate);

        // Progress 0 is 5 km, and checking the new-estimate box makes OK request a fresh estimate
        // for the smaller circle.
        Dialog size = circleDialog(app, naples);
        ((SeekBar) size.findViewById(R.id.seekBarRadius)).setProgress(0);
        ((CheckBox) size.findViewById(R.id.chkGetNewPopEst)).setChecked(true);
        AppDriver.press(size, Dialog.BUTTON_POSITIVE);
        app.waitFor(point::hasPopEstimate);
        assertEquals(2202000, point.getPopEstimateRequestHandle().getPopulationEstimate().getPopulation2015());

        // Resizing without the box drops the estimate, so the sheet offers Population Estimate
        // rather than View Population Estimate.
        drawCircle(app, naples, 30);
        assertEquals("-|Population Estimate|Change Circle Size|Remove Circle|", sheet(options(app, naples)));

        options(app, naples).findViewById(R.id.btnPopEstimate).performClick();
        app.waitFor(point::hasPopEstimate);
        // Removing the circle also clears the point's request handle.
        options(app, naples).findViewById(R.id.btnCircleRemove).performClick();
        assertNull(point.getPopEstimateRequestHandle());
        assertEquals("-|Population Estimate|Draw Circle|-|", sheet(options(app, naples)));
    }

    private static Marker addPoint(AppDriver app, LatLng at, String name) {
        // The long click opens the name prompt that name() then fills in.
        app.mapFragment.onMapLongClick(at);
        return name(app, name);
    }

    /** Types the name into the open name prompt and presses OK; gives the newest user point. */
    private static Marker name(AppDriver app, String name) {
        Dialog prompt = AppDriver.latestDialog();
        ((EditText) prompt.findViewById(R.id.edtUserDefinedPointName)).setText(name);
        AppDriver.press(prompt, Dialog.BUTTON_POSITIVE);
        // The last marker tagged as a user point is taken as the newest, so this depends on
        // markersTagged keeping the order in which points were added.
        List<Marker> points = app.markersTagged(UserDefinedDataPoint.class);
        return points.get(points.size() - 1);
    }

    private static Dialog options(AppDriver app, Marker marker) {
        // Clicking a marker's info window opens its options sheet.
        app.mapFragment.onInfoWindowClick(marker);
        return AppDriver.latestDialog();
    }

    private static Dialog circleDialog(AppDriver app, Marker marker) {
        options(app, marker).findViewById(R.id.btnCircleOptions).performClick();
        return AppDriver.latestDialog();
    }

    /**
     * Bar progress is km minus 5, because progress 0 stands for 5 km; 20 km, for example, is
     * progress 15.
     */
    private static void drawCircle(AppDriver app, Marker marker, int km) {
        Dialog size = circleDialog(app, marker);
        ((SeekBar) size.findViewById(R.id.seekBarRadius)).setProgress(km - 5);
        AppDriver.press(size, Dialog.BUTTON_POSITIVE);
    }

    /** The options sheet's buttons as "text|", "(text)|" when disabled, "-|" when hidden. */
    private static String sheet(Dialog options) {
        StringBuilder s = new StringBuilder();
        // The segments follow a fixed order: details, estimate, circle size, circle removal.
        for (int id : new int[]{R.id.btnDetails, R.id.btnPopEstimate, R.id.btnCircleOptions, R.id.btnCircleRemove}) {
            Button b = options.findViewById(id);
            // Visibility is tested first, so a hidden button shows as - whether or not it is
            // enabled.
            s.append(b.getVisibility() != View.VISIBLE ? "-" : b.isEnabled() ? b.getText() : "(" + b.getText() + ")").append('|');
        }
        return s.toString();
    }

    private static Circle onlyCircle(AppDriver app) {
        // Fails the test unless exactly one circle is on the map.
        assertEquals(1, app.map.getCircles().size());
        return app.map.getCircles().get(0);
    }

    private static DataPoint point(Marker marker) {
        // The marker's tag is cast to DataPoint, which holds the circle and the estimate request
        // handle the tests read.
        return (DataPoint) marker.getTag();
    }

    private static String text(Dialog dialog, int id) {
        // Looks the view up through the dialog window's decor view.
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Location location(double latitude, double longitude) {
        // Builds a location with only latitude and longitude set, for the my-location taps.
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
