package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import edu.columbia.ciesin.hazpop.model.Dam;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import replacement.ReplacementServer;

/**
 * Runs the app as a user does: HazPopActivity started through the manifest's HazpopApplication,
 * the EULA accepted, with the replacement server answering the app's requests.
 */
public class AppDriver {

    public final ActivityController<HazPopActivity> controller;
    public final HazPopActivity activity;
    public final MapFragment mapFragment;
    public GoogleMap map;

    /** The app reads the hazpop.server setting once, so one server serves the whole run. */
    public static void startServer() {
        if (System.getProperty("hazpop.server") == null) {
            System.setProperty("hazpop.server", ReplacementServer.start(0).getUrl());
        }
    }

    /** Starts the app, accepts the EULA and waits for the dams that every start loads. */
    public static AppDriver startAccepted() {
        AppDriver app = new AppDriver();
        press(latestDialog(), Dialog.BUTTON_POSITIVE);
        app.waitFor(() -> app.markersTagged(Dam.class).size() > 0);
        return app;
    }

    public AppDriver() {
        startServer();
        controller = Robolectric.buildActivity(HazPopActivity.class).setup();
        activity = controller.get();
        mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MapViewFragmentTag");
        SupportMapFragment mapView = (SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.map);
        mapView.getMapAsync(googleMap -> map = googleMap);
    }

    /** Runs the main looper, where Volley and LiveData deliver, until the condition holds. */
    public void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                idle();
            }
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a map button that opens a popup menu, then the menu item, as a user does. */
    public MenuItem chooseMenuItem(int buttonId, int itemId) {
        MenuItem item = tapMenuItem(buttonId, itemId);
        idle();
        return item;
    }

    /** Like chooseMenuItem but leaves the main looper paused, so a fetch has not answered yet. */
    public MenuItem tapMenuItem(int buttonId, int itemId) {
        activity.findViewById(buttonId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    /** The markers on the map whose tag is of the given kind of data point. */
    public List<Marker> markersTagged(Class<?> kind) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (kind.isInstance(marker.getTag())) {
                markers.add(marker);
            }
        }
        return markers;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of a support AlertDialog; the dialog closes on the main looper. */
    public static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Title and message of the latest support AlertDialog, as "title: message". */
    public static String latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + (message == null ? "" : message.getText());
    }
}
