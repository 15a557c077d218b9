/*
 * Checks the app's screens end to end through AppDriver: point details opened from marker info
 * windows, detail screens restored after recreation and from a parcel, web pages for earthquakes
 * and volcanoes, help and legend popups, the info view's outgoing intents, the up arrow and back
 * stack, and the snackbar that returns to the map. Helpers read the visible state, among them the
 * action bar title, the text of a view tree and the next started intent. Clicks go through click,
 * which runs the main looper so fragment transactions and popups have taken effect before the
 * checks.
 */
package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.PowerPlant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Used both for the browser intent and for the intent aimed at the video app.
     */
    private static final String YOUTUBE = "https://www.youtube.com/channel/UCjUjAvV7M04SxxpM5wq4fMw?view_as=public";

    @Test
    public void plantDetailsShowNameCountryOutputAndSatelliteMap() {
        AppDriver app = AppDriver.startAccepted();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        // With the data served, the first plant marker is the Japanese plant checked below.
        Fragment screen = details(app, app.markersTagged(PowerPlant.class).get(0));
        assertEquals("Plant Details", title(app));
        // texts joins the screen's visible strings in layout order.
        assertEquals("Fukushima Daiichi|Japan|2012 Output (mw): 4696", texts(screen.getView()));
        // Plant details use a satellite map marked at the plant's position.
        assertMapWithOneMarker(screen, GoogleMap.MAP_TYPE_SATELLITE, new LatLng(37.4211, 141.0328));
    }

    @Test
    public void damDetailsShowNameLocationUseDepthAndHybridMap() {
        AppDriver app = AppDriver.startAccepted();
        Fragment screen = details(app, app.markersTagged(Dam.class).get(0));
        assertEquals("Dam Details", title(app));
        assertEquals("Hoover|Nevada, United States|Used for: Water supply|Depth (m): 55", texts(screen.getView()));
        // Dam details use a hybrid map instead.
        assertMapWithOneMarker(screen, GoogleMap.MAP_TYPE_HYBRID, new LatLng(36.016, -114.7377));
    }

    @Test
    public void damDetailsKeepOneMapWithOneMarkerThroughRotations() {
        AppDriver app = AppDriver.startAccepted();
        details(app, app.markersTagged(Dam.class).get(0));
        // Each recreate rebuilds the activity as a rotation does, restoring its fragments.
        app.controller.recreate();
        app.controller.recreate();
        Fragment screen = app.controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
        // A single child fragment shows that restoring does not add a second map fragment.
        assertEquals(1, screen.getChildFragmentManager().getFragments().size());
        assertMapWithOneMarker(screen, GoogleMap.MAP_TYPE_HYBRID, new LatLng(36.016, -114.7377));
    }

    @Test
    public void plantDetailsComeBackFromStateSavedThroughAParcel() {
        AppDriver app = AppDriver.startAccepted();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        details(app, app.markersTagged(PowerPlant.class).get(0));
        Bundle state = new Bundle();
        // State is saved as the system does when the app is stopped.
        app.controller.pause().stop().saveInstanceState(state);
        // The system writes saved state to a Parcel, as when the app goes to the background.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the bundle written above.
        parcel.setDataPosition(0);
        HazPopActivity activity = Robolectric.buildActivity(HazPopActivity.class)
                .setup(parcel.readBundle(HazPopActivity.class.getClassLoader())).get();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals("Plant Details", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Fukushima Daiichi|Japan|2012 Output (mw): 4696", texts(screen.getView()));
        // The details screen is rebuilt from the parcel with one map, not two.
        assertEquals(1, screen.getChildFragmentManager().getFragments().size());
        assertMapWithOneMarker(screen, GoogleMap.MAP_TYPE_SATELLITE, new LatLng(37.4211, 141.0328));
    }

    @Test
    public void quakeAndVolcanoDetailsLoadTheirPagesInAWebView() {
        AppDriver app = AppDriver.startAccepted();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerEarthquakes);
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerVolcanoes);
        // Both layers fetch asynchronously, so the test waits for a marker from each.
        app.waitFor(() -> titled(app, "Etna Volcano, Italy") != null && titled(app, "Kermadec Islands, New Zealand") != null);

        Fragment quake = details(app, titled(app, "Kermadec Islands, New Zealand"));
        assertEquals("Earthquake Details", title(app));
        assertEquals("https://earthquake.usgs.gov/earthquakes/eventpage/us7000r2kx", page(quake));
        // Back pops the earthquake details so the map is the current screen again.
        app.activity.onBackPressed();

        Fragment volcano = details(app, titled(app, "Etna Volcano, Italy"));
        assertEquals("Volcano Details", title(app));
        assertEquals("https://volcano.si.edu/volcano.cfm?vn=211060", page(volcano));
    }

    @Test
    public void legendAndPointHelpPopupsShowTheirTextAndOkClosesHelp() {
        AppDriver app = AppDriver.startAccepted();
        click(app, R.id.btnLegend);
        PopupWindow legend = popup(app);
        // The legend opens as a popup window, not a dialog.
        assertTrue(legend.isShowing());
        assertEquals("User-Defined Point|Power Plant|Dam|Earthquake|Volcano", texts(legend.getContentView()));
        legend.dismiss();

        click(app, R.id.btnUserDefinedPointHelp);
        PopupWindow help = popup(app);
        assertTrue(help.isShowing());
        assertEquals(app.activity.getString(R.string.help_text_user_defined_point) + "|OK", texts(help.getContentView()));
        ((ViewGroup) help.getContentView()).getChildAt(1).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void infoViewOpensHelpAndTheSitesInABrowser() {
        AppDriver app = AppDriver.startAccepted();
        click(app, R.id.btnInfoView);
        assertEquals("HazPop: Info View", title(app));
        click(app, R.id.btnNasa);
        // Each site link starts a view intent; next consumes it, so the checks must follow the
        // clicks in order.
        assertBrowser(app, "https://www.nasa.gov");
        click(app, R.id.btnSedac);
        assertBrowser(app, "http://sedac.ciesin.columbia.edu");
        click(app, R.id.btnTwitter);
        assertBrowser(app, "https://twitter.com/hashtag/NASAsedac");
        click(app, R.id.btnYoutube);
        assertBrowser(app, YOUTUBE);
        click(app, R.id.btnHelp);
        assertEquals("HazPop Help", title(app));
    }

    @Test
    public void facebookAndYoutubeOpenTheirAppWhenOneTakesTheIntent() {
        AppDriver app = AppDriver.startAccepted();
        click(app, R.id.btnInfoView);
        Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE));
        youtube.setPackage("com.google.android.youtube");
        // Only the intent aimed at the video app gets a resolving activity; the Facebook profile
        // intent stays unresolved.
        takeIntent(app, youtube);

        // Robolectric starts an intent that nothing resolves unless told to check.
        click(app, R.id.btnFacebook);
        // Facebook first tries its app's profile scheme.
        assertEquals("fb://profile/215856391819899", next(app).getDataString());
        click(app, R.id.btnYoutube);
        // filterEquals compares action, data, type, package and categories, ignoring extras.
        assertTrue(youtube.filterEquals(next(app)));
    }

    @Test
    public void mailOpensAChooserElseAlertsAndFacebookFallsBackToItsPage() {
        AppDriver app = AppDriver.startAccepted();
        click(app, R.id.btnInfoView);
        click(app, R.id.btnSendEmail);
        Intent chooser = next(app);
        // Mail goes through a chooser wrapping the send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("HazPop Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.activity.getString(R.string.support_email_default_text), mail.getStringExtra(Intent.EXTRA_TEXT));

        // Now startActivity throws, as the system does, for intents no app takes; a browser takes Facebook's page.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        // Only the Facebook web page resolves, so the profile intent fails and the app falls back
        // to the page in a browser.
        takeIntent(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/socioeconomicdataandappsctr")));
        click(app, R.id.btnFacebook);
        assertBrowser(app, "https://www.facebook.com/socioeconomicdataandappsctr");
        click(app, R.id.btnSendEmail);
        // This alert is a platform AlertDialog, unlike the support dialogs AppDriver reads, hence
        // ShadowAlertDialog.
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // Nothing resolves the mail chooser now, so the app shows this alert.
        assertEquals("Oops: Sorry, cannot send email.  Please make sure you have email client installed.",
                shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
    }

    @Test
    public void creditsDisclaimerAndUpdatesOpenATextPopupClosedByOk() {
        AppDriver app = AppDriver.startAccepted();
        click(app, R.id.btnInfoView);
        // Pairs of the link view and the string its popup shows.
        int[][] links = {{R.id.txtCredits, R.string.help_text_credits},
                {R.id.txtDisclaimer, R.string.help_text_disclaimer}, {R.id.txtUpdates, R.string.help_text_updates}};
        for (int[] link : links) {
            click(app, link[0]);
            PopupWindow popup = popup(app);
            assertTrue(popup.isShowing());
            // Each popup shows the app name, the text and the OK button.
            assertEquals("HazPop|" + app.activity.getString(link[1]) + "|OK", texts(popup.getContentView()));
            popup.getContentView().findViewById(R.id.btnOk).performClick();
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void pushedScreensShowTitleAndUpArrowAndUpOrBackPopsOne() {
        AppDriver app = AppDriver.startAccepted();
        // The map screen shows no up arrow.
        assertFalse(up(app));
        click(app, R.id.btnInfoView);
        assertTrue(up(app));
        click(app, R.id.btnHelp);
        assertEquals("HazPop Help", title(app));
        assertTrue(up(app));
        // Selecting home returns true and pops one screen.
        assertTrue(app.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals("HazPop: Info View", title(app));
        assertTrue(up(app));
        // Back from the info view returns to the map, the bottom of the stack.
        app.activity.onBackPressed();
        assertEquals("HazPop: Map View", title(app));
        assertFalse(up(app));
        assertTrue(app.mapFragment.isVisible());
    }

    @Test
    public void showMeOnAnEstimateFromAnotherScreenPopsBackToTheMap() {
        AppDriver app = AppDriver.startAccepted();
        Marker dam = app.markersTagged(Dam.class).get(0);
        app.mapFragment.onInfoWindowClick(dam);
        // The options sheet's estimate button opens a confirmation dialog, which the positive
        // press accepts.
        AppDriver.latestDialog().findViewById(R.id.btnPopEstimate).performClick();
        AppDriver.press(AppDriver.latestDialog(), Dialog.BUTTON_POSITIVE);
        // The snackbar action appears once the estimate request has answered.
        app.waitFor(() -> app.activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        click(app, R.id.btnInfoView);
        click(app, R.id.btnHelp);

        // The action goes back to the map from two screens deep, popping the whole back stack.
        click(app, android.support.design.R.id.snackbar_action);
        assertEquals("HazPop: Map View", title(app));
        assertEquals(0, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        // The dam's info window now starts with its population estimate.
        assertTrue(texts(dam.getInfoWindowView()).startsWith("Population: "));
    }

    /** Opens the options sheet of a marker's info window and presses Details. */
    private static Fragment details(AppDriver app, Marker marker) {
        // The same entry a user reaches by tapping the marker's info window.
        app.mapFragment.onInfoWindowClick(marker);
        AppDriver.latestDialog().findViewById(R.id.btnDetails).performClick();
        // Runs the looper so the details fragment transaction has committed before it is looked
        // up.
        AppDriver.idle();
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Marker titled(AppDriver app, String title) {
        // Returns null, not an exception, so waitFor can poll until the marker exists.
        return app.map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    private static void assertMapWithOneMarker(Fragment screen, int type, LatLng at) {
        // A one-element array lets the callback store the map; it is read straight after
        // getMapAsync, so the check relies on the callback having run by then.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(m -> map[0] = m);
        assertEquals(type, map[0].getMapType());
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(at, map[0].getMarkers().get(0).getPosition());
    }

    private static String page(Fragment screen) {
        // The URL the page's WebView was last asked to load.
        return shadowOf((WebView) screen.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void click(AppDriver app, int id) {
        // Runs the looper after the click so its fragment changes and popups are in place.
        app.activity.findViewById(id).performClick();
        AppDriver.idle();
    }

    private static String title(AppDriver app) {
        return app.activity.getSupportActionBar().getTitle().toString();
    }

    private static boolean up(AppDriver app) {
        // The up arrow shows exactly when the home-as-up display option bit is set.
        return (app.activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static PopupWindow popup(AppDriver app) {
        return shadowOf(app.activity.getApplication()).getLatestPopupWindow();
    }

    private static Intent next(AppDriver app) {
        // Removes the intent from the queue it returns, so each call gets the next one.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static void assertBrowser(AppDriver app, String url) {
        Intent intent = next(app);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // No package means the intent is left to any browser rather than aimed at one app.
        assertNull(intent.getPackage());
    }

    /** Installs an activity that resolves the intent. */
    private static void takeIntent(AppDriver app, Intent intent) {
        // The package and class names only need to exist; the shadow package manager returns this
        // entry for matching intents.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The non-empty texts of the text views under a view, in layout order, joined by "|". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // Subclasses such as buttons count too, which is how "OK" appears.
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are skipped so no "|" separators pile up.
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? "|" : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
