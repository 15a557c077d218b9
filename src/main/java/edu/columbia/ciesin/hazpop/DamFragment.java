/*
 * Shows the details of one dam: four text lines at the top and a satellite-with-labels map with a
 * marker at the dam's position. newInstance stores the Dam in the fragment arguments, and onCreate
 * reads it back into mDam. onCreate also attaches a child map fragment and asks to be called when
 * its map is ready. onViewCreated fills the text from mDam, and onMapReady places the marker, so
 * both callbacks depend on onCreate having run first. When no dam was passed, the text keeps the
 * layout's defaults and the map shows no marker.
 */
package edu.columbia.ciesin.hazpop;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.columbia.ciesin.hazpop.model.Dam;

/**
 * Implements OnMapReadyCallback so that the map fragment can hand its GoogleMap to onMapReady once
 * the map has loaded.
 */
public class DamFragment extends Fragment implements OnMapReadyCallback {

    private static final String LOG_PREFIX = "HP: DamFragment";

    /**
     * Argument key that newInstance writes and onCreate reads; the two must match.
     */
    private static final String ARG_DAM = "dam";

    /**
     * Stays null when no arguments were set, and both onViewCreated and onMapReady then skip all
     * dam content.
     */
    private Dam mDam = null;

    /**
     * Set only in onMapReady and not read anywhere else here.
     */
    private GoogleMap mMap;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so the dam
     * travels in the arguments rather than in a constructor parameter.
     */
    public DamFragment() {
    }

    public static DamFragment newInstance(Dam dam) {

        DamFragment fragment = new DamFragment();

        Bundle args = new Bundle();
        // putSerializable requires Dam to be Serializable, and the arguments Bundle is restored
        // with the fragment, so mDam comes back after recreation.
        args.putSerializable(ARG_DAM, dam);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mDam = (Dam) getArguments().getSerializable(ARG_DAM);
        }

        // The map is added through the child fragment manager, so its lifecycle follows this
        // fragment. The fragment_dam layout must contain R.id.map_container. When this fragment
        // is recreated, the map fragment restored there is used again instead of adding another.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();

            // Retain this fragment upon orientation change
            mapFragment.setRetainInstance(true);

            // commit() schedules the add rather than running it at once, so the map fragment is
            // attached on a later pass of the child fragment manager.
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();
        }

        // Get the SupportMapFragment and request notification
        // when the map is ready to be used
        mapFragment.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(R.layout.fragment_dam, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {

        // These four ids must exist in fragment_dam, or the setText calls below fail on a null
        // view.
        TextView txtDamName = rootView.findViewById(R.id.txt_dam_name);
        TextView txtDamLocation = rootView.findViewById(R.id.txt_dam_location);
        TextView txtDamUse = rootView.findViewById(R.id.txt_dam_use);
        TextView txtDamDepth = rootView.findViewById(R.id.txt_dam_depth);

        if (mDam != null) {

            String damName = String.format("<strong>%s</strong>", mDam.getDamName());
            // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N);
            // older devices use the single-argument form. The same split is repeated for each
            // field below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtDamName.setText(Html.fromHtml(damName, Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtDamName.setText(Html.fromHtml(damName));
            }

            // Only add ", " between siteAdmin and siteCountry if both siteAdmin and siteCountry are set
            boolean showAdmin = !mDam.getAdminUnit().equalsIgnoreCase(getResources().getString(R.string.default_value_unknown));
            // Either part is hidden when it equals the default_value_unknown string, ignoring
            // case. For example, admin "Oregon" with an unknown country gives "Oregon", and both
            // unknown gives "Location Unknown".
            boolean showCountry = !mDam.getCountry().equalsIgnoreCase(getResources().getString(R.string.default_value_unknown));
            String title = (showAdmin && showCountry) ? String.format("%s, %s", mDam.getAdminUnit(), mDam.getCountry()) : showAdmin ? mDam.getAdminUnit() : showCountry ? mDam.getCountry() : "Location Unknown";
            title = String.format("<strong>%s</strong>", title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtDamLocation.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtDamLocation.setText(Html.fromHtml(title));
            }

            title = String.format("Used for: <strong>%s</strong>", mDam.getMainUse());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtDamUse.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtDamUse.setText(Html.fromHtml(title));
            }

            // %d only accepts an integer type, so getDepthInMeters must return one, or
            // String.format throws IllegalFormatConversionException.
            String damDepth = String.format("Depth (m): <strong>%d</strong>", mDam.getDepthInMeters());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtDamDepth.setText(Html.fromHtml(damDepth, Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtDamDepth.setText(Html.fromHtml(damDepth));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        // Get a handle to the GoogleMap object and display marker.
        mMap = map;
        // A map fragment kept through a rotation still holds the marker added before it.
        mMap.clear();
        // Hybrid shows satellite imagery with road and place labels on top.
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        if (mDam != null) {
            mMap.addMarker(new MarkerOptions()
                    .title(mDam.getTitle())
                    .position(mDam.getLatLng()));
            // The camera jumps without animation to the dam's position at zoom level 15, a close
            // view of the site.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDam.getLatLng(), 15));
        }
    }
}
