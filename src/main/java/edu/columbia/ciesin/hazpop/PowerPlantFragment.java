/*
 * Shows one power plant: its name, country and output as bold text, and a satellite map centred on
 * a marker at its position. newInstance stores the plant in the argument bundle, and onCreate
 * reads it back. onCreate also attaches or reuses a child SupportMapFragment and requests the map
 * asynchronously. onViewCreated fills the text views, and onMapReady places the marker, possibly
 * after the view is built. A null plant leaves both the text and the map without plant data.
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

import edu.columbia.ciesin.hazpop.model.PowerPlant;

public class PowerPlantFragment extends Fragment implements OnMapReadyCallback
{
    private static final String LOG_PREFIX = "HP: PowerPlantFragment";
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_POWER_PLANT = "powerPlant";

    /**
     * Null until onMapReady runs; nothing else in this class assigns it.
     */
    private GoogleMap mMap;
    private PowerPlant mPowerPlant = null;

    /**
     * The framework recreates fragments through this constructor, so the plant has to travel in
     * the arguments rather than through a constructor parameter.
     */
    public PowerPlantFragment()
    {
        // Required empty public constructor
    }

    public static PowerPlantFragment newInstance(PowerPlant powerPlant)
    {
        PowerPlantFragment fragment = new PowerPlantFragment();
        Bundle args = new Bundle();

        // A null plant is stored as null, which leaves mPowerPlant null in onCreate.
        args.putSerializable(ARG_POWER_PLANT, powerPlant);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mPowerPlant = (PowerPlant) getArguments().getSerializable(ARG_POWER_PLANT);
        }

        // Get the GoogleMap fragment and async-ready status. A recreated fragment finds the map
        // fragment restored in R.id.map_container and uses it again instead of adding another.
        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFrag == null)
        {
            mapFrag = SupportMapFragment.newInstance();
            // Retaining the map fragment keeps the same instance across configuration changes,
            // which is what the lookup above finds again.
            mapFrag.setRetainInstance(true);
            // commit only schedules the transaction; the map fragment is attached later, when the
            // child fragment manager runs it.
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFrag).commit();
        }
        // onMapReady is called back on the main thread once the map is usable, independently of
        // when onViewCreated runs.
        mapFrag.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_powerplant, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        TextView txtPlantName = view.findViewById(R.id.txt_plant_name);
        TextView txtCountry = view.findViewById(R.id.txt_country);
        TextView txtTotalPower = view.findViewById(R.id.txt_total_power);

        // Without a plant, the three text views keep whatever the layout gives them.
        if (mPowerPlant != null)
        {
            String strHtml = String.format("<strong>%s</strong>", mPowerPlant.getPlantName());
            // From API 24 (N) the one-argument fromHtml is deprecated, so the two-argument form
            // with compact mode is used there, and the old form below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                txtPlantName.setText(Html.fromHtml(strHtml, Html.FROM_HTML_MODE_COMPACT));
            }
            else
            {
                txtPlantName.setText(Html.fromHtml(strHtml));
            }

            strHtml = String.format("<strong>%s</strong>", mPowerPlant.getCountry());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                txtCountry.setText(Html.fromHtml(strHtml, Html.FROM_HTML_MODE_COMPACT));
            }
            else
            {
                txtCountry.setText(Html.fromHtml(strHtml));
            }

            // %s formats whatever getTotalPower returns through its string form, so the number
            // appears exactly as the model renders it.
            strHtml = String.format("2012 Output (mw): <strong>%s</strong>", mPowerPlant.getTotalPower());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                txtTotalPower.setText(Html.fromHtml(strHtml, Html.FROM_HTML_MODE_COMPACT));
            }
            else
            {
                txtTotalPower.setText(Html.fromHtml(strHtml));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        // A map fragment kept through a rotation still holds the marker added before it.
        mMap.clear();
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        // Add a marker on maps
        if (mPowerPlant != null)
        {
            mMap.addMarker(new MarkerOptions()
                    .title(mPowerPlant.getPlantName())
                    .position(mPowerPlant.getLatLng()));

            // Zoom level 15 gives roughly a street-level view; moveCamera jumps there without
            // animation.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPowerPlant.getLatLng(), 15));
        }
    }
}
