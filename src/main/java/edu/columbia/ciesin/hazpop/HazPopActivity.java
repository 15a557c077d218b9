/*
 * Hosts every screen of the app in the R.id.content container of one activity. The map screen is
 * added once at first launch. Info, help and detail screens are then stacked on top by hiding the
 * current fragment and adding the new one as a back stack entry. Each back stack change recomputes
 * the action bar title from the top fragment's tag through the tag-to-title table, and shows the
 * Up arrow only while entries remain. The license dialog appears at every start until it is
 * accepted. Permission results are forwarded to the map fragment.
 */
package edu.columbia.ciesin.hazpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.Earthquake;
import edu.columbia.ciesin.hazpop.model.PowerPlant;
import edu.columbia.ciesin.hazpop.model.Volcano;
import edu.columbia.ciesin.hazpop.view.WebViewFragment;

import java.util.HashMap;
import java.util.List;

/**
 * Implements a single-activity fragment-based application.
 */
public class HazPopActivity extends AppCompatActivity implements DataPointDetailsSelectedListener,
        FragmentManager.OnBackStackChangedListener {

    private static final String LOG_PREFIX = "HP: HazPopActivity";

    /**
     * Saved-state key for mCurrentFragmentTag.
     */
    private static final String BUNDLE_KEY_CURRENT_FRAGMENT_TAG = "CurrentFragmentTag";

    /**
     * Each tag names a fragment in the manager and is also a key into the title table. A screen
     * added under a tag missing from that table gets the fallback title "HazPop".
     */
    private static final String FRAGMENT_TAG_MAP_VIEW = "MapViewFragmentTag";
    private static final String FRAGMENT_TAG_INFO_VIEW = "InfoViewFragmentTag";
    private static final String FRAGMENT_TAG_HELP = "HelpFragmentTag";
    private static final String FRAGMENT_TAG_POWERPLANT_VIEW = "PowerPlantViewFragmentTag";
    private static final String FRAGMENT_TAG_DAM_VIEW = "DamViewFragmentTag";
    private static final String FRAGMENT_TAG_EARTHQUAKE_VIEW = "EarthquakeViewFragmentTag";
    private static final String FRAGMENT_TAG_VOLCANO_VIEW = "VolcanoViewFragmentTag";

    private static final String ACTION_BAR_TITLE_HELP = "HazPop Help";
    private static final String ACTION_BAR_TITLE_INFO_VIEW = "HazPop: Info View";
    private static final String ACTION_BAR_TITLE_MAP_VIEW = "HazPop: Map View";
    private static final String ACTION_BAR_TITLE_POWERPLANT_VIEW = "Plant Details";
    private static final String ACTION_BAR_TITLE_DAM_VIEW = "Dam Details";
    private static final String ACTION_BAR_TITLE_EARTHQUAKE_VIEW = "Earthquake Details";
    private static final String ACTION_BAR_TITLE_VOLCANO_VIEW = "Volcano Details";

    private static final String PREFERENCES_EULA = "eula";
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

    /**
     * Looked up by setActionBar with the top fragment's tag.
     */
    public static final HashMap<String, String> mMapFragmentTag2ActionBarTitle = new HashMap<String, String>() {
        {
            put(FRAGMENT_TAG_MAP_VIEW, ACTION_BAR_TITLE_MAP_VIEW);
            put(FRAGMENT_TAG_INFO_VIEW, ACTION_BAR_TITLE_INFO_VIEW);
            put(FRAGMENT_TAG_HELP, ACTION_BAR_TITLE_HELP);
            put(FRAGMENT_TAG_POWERPLANT_VIEW, ACTION_BAR_TITLE_POWERPLANT_VIEW);
            put(FRAGMENT_TAG_DAM_VIEW, ACTION_BAR_TITLE_DAM_VIEW);
            put(FRAGMENT_TAG_EARTHQUAKE_VIEW, ACTION_BAR_TITLE_EARTHQUAKE_VIEW);
            put(FRAGMENT_TAG_VOLCANO_VIEW, ACTION_BAR_TITLE_VOLCANO_VIEW);
        }
    };

    /**
     * Restored from the saved state, but setActionBar overwrites it with the tag of the fragment
     * actually on top.
     */
    private String mCurrentFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any transaction so that every push and pop re-titles the action bar.
        // It is unregistered in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        setContentView(R.layout.activity_haz_pop);

        showEulaIfNecessary();

        // On recreation the fragment manager restores the stacked fragments itself, so the map is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            showMapFragment();
        } else {
            mCurrentFragmentTag = savedInstanceState.getString(BUNDLE_KEY_CURRENT_FRAGMENT_TAG);
        }

        // On a fresh start the map transaction has not run yet, so setActionBar finds no fragment
        // in the container and falls back to the map title with no Up arrow.
        setActionBar();
    }

    @Override
    public void onBackPressed() {
        // Back pops the top back stack entry, which triggers onBackStackChanged and so re-titles
        // the action bar.
        super.onBackPressed();
    }

    /**
     * PermissionUtils asks through this activity, and FragmentActivity hands a fragment only the
     * results of requests that the fragment made itself, so the map fragment gets them here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When no map fragment exists yet, the result is dropped after the activity's own
        // handling.
        Fragment mapFragment = getFragmentByTag(FRAGMENT_TAG_MAP_VIEW);
        if (mapFragment != null) {
            mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackStackChanged() {

        setActionBar();
    }

    private void setActionBar() {

        final FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment currentFragment = fragmentManager.findFragmentById(R.id.content);
        // findFragmentById returns the most recently added fragment in the container, which is the
        // visible one because earlier ones were hidden. For example, map then a dam screen gives
        // the tag DamViewFragmentTag with one back stack entry, so the title is "Dam Details" with
        // an Up arrow.
        mCurrentFragmentTag = currentFragment == null ? FRAGMENT_TAG_MAP_VIEW : currentFragment.getTag();
        int backStackCount = currentFragment == null ? 0 : fragmentManager.getBackStackEntryCount();

        // Runs after mCurrentFragmentTag is updated, so the tag is kept current even when the
        // theme provides no action bar.
        if (getSupportActionBar() == null) {
            return;
        }

        String actionBarTitle = mMapFragmentTag2ActionBarTitle.get(mCurrentFragmentTag);
        if (actionBarTitle == null || actionBarTitle.isEmpty()) {
            actionBarTitle = "HazPop";
        }
        getSupportActionBar().setTitle(actionBarTitle);

        if (backStackCount <= 0) {
            // if there aren't any back stack entries to go back to, remove the back arrow
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            // if there are, show the back arrow
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the Up arrow, which is shown only while the back stack is
        // non-empty.
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                popBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores whichever tag setActionBar last computed.
        savedInstanceState.putString(BUNDLE_KEY_CURRENT_FRAGMENT_TAG, mCurrentFragmentTag);
    }

    private void showMapFragment() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Checked so that the map is never added twice, for instance when it was already restored.
        if (getFragmentByTag(FRAGMENT_TAG_MAP_VIEW) == null) {
            transaction.add(R.id.content, new MapFragment(), FRAGMENT_TAG_MAP_VIEW);
        }
        transaction.commit();
    }

    private Fragment getFragmentByTag(String tag) {

        // Scans every fragment the manager knows, skipping null slots, and returns the first whose
        // tag matches, or null when none does.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {

            final int fragmentsLength = fragments.size();
            for (int i = 0; i < fragmentsLength; i++) {

                Fragment f = fragments.get(i);
                if (f == null) {
                    continue;
                }

                if (tag.equals(f.getTag())) {
                    return f;
                }
            }
        }

        return null;
    }

    protected void popBack() {

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops synchronously, so the container already shows the previous screen when this
        // returns. With an empty back stack nothing happens.
        fragmentManager.popBackStackImmediate();
    }

    protected void popBackToMapFragment() {

        final FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment currentFragment = fragmentManager.findFragmentById(R.id.content);
        // Pops one entry at a time until the top fragment's tag is the map tag, ignoring case, or
        // the stack is empty. For example, map, dam, help (two entries) pops help, then dam, and
        // stops at the map. While entries remain, a fragment is expected to be in the container.
        while (fragmentManager.getBackStackEntryCount() > 0 && !FRAGMENT_TAG_MAP_VIEW.equalsIgnoreCase(currentFragment.getTag())) {
            fragmentManager.popBackStackImmediate();
            currentFragment = fragmentManager.findFragmentById(R.id.content);
        }
    }

    protected void showInfoViewFragment() {

        transitionToFragmentWithTag(new InfoViewFragment(), FRAGMENT_TAG_INFO_VIEW);
    }

    public void showHelpFragment() {

        transitionToFragmentWithTag(new HelpFragment(), FRAGMENT_TAG_HELP);
    }

    @Override
    public void onDamSelected(Dam dam) {
        // The dam travels in the new fragment's arguments.
        transitionToFragmentWithTag(DamFragment.newInstance(dam), FRAGMENT_TAG_DAM_VIEW);
    }

    @Override
    public void onPowerPlantSelected(PowerPlant powerPlant) {
        transitionToFragmentWithTag(PowerPlantFragment.newInstance(powerPlant), FRAGMENT_TAG_POWERPLANT_VIEW);
    }

    @Override
    public void onEarthquakeSelected(Earthquake earthquake) {
        // Earthquakes and volcanoes both show their details page in a web view. Their separate
        // tags give each its own title.
        transitionToFragmentWithTag(WebViewFragment.newInstance(earthquake.getUrlDetailsPage()), FRAGMENT_TAG_EARTHQUAKE_VIEW);
    }

    @Override
    public void onVolcanoSelected(Volcano volcano) {
        transitionToFragmentWithTag(WebViewFragment.newInstance(volcano.getUrlDetailsPage()), FRAGMENT_TAG_VOLCANO_VIEW);
    }

    /**
     * Hides the current screen instead of replacing it, so the map underneath keeps its view and
     * state. Because the hide and the add are recorded in one unnamed back stack entry, popping
     * that entry removes the new screen and shows the previous one again.
     */
    private void transitionToFragmentWithTag(Fragment fragment, String tag) {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        Fragment currentFragment = fragmentManager.findFragmentById(R.id.content);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        transaction.add(R.id.content, fragment, tag);
        transaction.addToBackStack(null);

        try {
            // commit() throws IllegalStateException when called after the activity's state is
            // saved; the new screen is then not shown.
            transaction.commit();
        } catch (Exception e) {
            // Ignore a failed commit
        }
    }

    /**
     * While the preference is false, the dialog is built and shown at each call. Accepting stores
     * true, and refusing or cancelling closes the activity. Because the dialog is cancelable, back
     * or a tap outside it also counts as a refusal.
     */
    private void showEulaIfNecessary() {

        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        final boolean accepted = prefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false);

        if (!accepted) {

            // show end user license agreement
            final LayoutInflater inflater = LayoutInflater.from(this);
            // A null root is used because the dialog provides the parent for the view.
            final View layout = inflater.inflate(R.layout.eula, null);

            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
            mBuilder.setView(layout);
            mBuilder.setTitle(R.string.eula_title);
            mBuilder.setCancelable(true);

            // The version name is empty when the package lookup failed. The eula string resource
            // is a format pattern that receives it.
            final String appVersion = HazpopApplication.geVersionName();
            final String format = getResources().getString(R.string.eula);
            final String eula = String.format(format, appVersion);

            final TextView txtViewEula = layout.findViewById(R.id.txtViewEula);
            txtViewEula.setText(eula);

            mBuilder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // commit() writes synchronously, so acceptance is on disk before the dialog
                    // closes.
                    prefs.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                    dialog.dismiss();
                }
            });
            mBuilder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            final AlertDialog dialog = mBuilder.create();
            dialog.show();
        }
    }
}
