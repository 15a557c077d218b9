/*
 * Shows a Google Maps view inside a retained fragment and manages the hazard layers drawn on it:
 * markers for power plants, dams, earthquakes, volcanoes and user-defined points, and tile
 * overlays for population count, aerosol optical depth, active fires and plate boundaries. Whether
 * a layer is on is held in LayerInfo objects from the activity-scoped HazpopViewModel; the popup
 * menus read that state to check their items, and onMenuItemClick flips it and calls
 * showLayerWithLayerInfo or hideLayerWithLayerInfo. Dam, earthquake and volcano lists arrive
 * through LiveData observers whose callbacks build the markers, and dams are subscribed only after
 * onMapReady has set mMap. Marker tags hold the model object and saved circle tags hold the
 * marker, so circle and info-window taps lead to a bottom sheet for drawing a radius circle and
 * requesting a population estimate through the view model's PopulationEstimateRunner.
 */
package edu.columbia.ciesin.hazpop;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.DataPoint;
import edu.columbia.ciesin.hazpop.model.Earthquake;
import edu.columbia.ciesin.hazpop.model.HazpopViewModel;
import edu.columbia.ciesin.hazpop.model.LayerInfo;
import edu.columbia.ciesin.hazpop.model.PopulationEstimate;
import edu.columbia.ciesin.hazpop.model.PopulationEstimateRequestHandle;
import edu.columbia.ciesin.hazpop.model.PowerPlant;
import edu.columbia.ciesin.hazpop.model.UserDefinedDataPoint;
import edu.columbia.ciesin.hazpop.model.Volcano;
import edu.columbia.ciesin.hazpop.util.HazpopUtil;
import edu.columbia.ciesin.hazpop.util.NetworkUtil;
import edu.columbia.ciesin.hazpop.util.PermissionUtils;
import edu.columbia.ciesin.hazpop.util.PopulationEstimateRunner;
import edu.columbia.ciesin.hazpop.util.WMSTileProviderFactory;
import edu.columbia.ciesin.hazpop.util.WMTSTileProvider;
import edu.columbia.ciesin.hazpop.view.CustomWidthBottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

// Fragment for handling map visualization
public class MapFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.InfoWindowAdapter,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        GoogleMap.OnCircleClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener
{
    private static final String LOG_PREFIX = "HP: MapFragment";
    /**
     * Request code used when asking for coarse location; onRequestPermissionsResult returns at
     * once for results carrying any other code.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Tile URL template with {z}, {y} and {x} placeholders, handed unchanged to a WMTSTileProvider
     * the first time the population count layer is shown.
     */
    private static final String WMTS_TEMPLATE_POP_COUNT = "https://tiles.arcgis.com/tiles/EUeJ55oRZpYVWPZ5/arcgis/rest/services/GPW_Population_Count_2015_version_4_revision_10/MapServer/tile/{z}/{y}/{x}";
    /**
     * The path holds the literal text of DATE_FORMAT_AEROSOL_OPTICAL_DEPTH; showLayerWithLayerInfo
     * replaces that text with a formatted date before building the provider, so the template and
     * the pattern must keep identical characters.
     */
    private static final String WMTS_TEMPLATE_AEROSOL_OPTICAL_DEPTH = "https://map1.vis.earthdata.nasa.gov/wmts-webmerc/MODIS_Combined_Value_Added_AOD/default/yyyy-MM-dd/GoogleMapsCompatible_Level6/{z}/{y}/{x}.png";
    /**
     * Used twice: as the SimpleDateFormat pattern and as the substring searched for in the aerosol
     * template.
     */
    private static final String DATE_FORMAT_AEROSOL_OPTICAL_DEPTH = "yyyy-MM-dd";
    /**
     * Obtained with the activity as scope, so it is the same instance other fragments of that
     * activity get; it holds the layer state, the data lists, the user-defined points and the
     * population estimate runner.
     */
    private HazpopViewModel mHazpopViewModel;
    /**
     * Null until onMapReady; marker, overlay and circle code dereferences it directly, so those
     * paths must only run after the map callback.
     */
    private GoogleMap mMap;
    /**
     * Per-layer marker lists. Null means the markers have not been built; the plant list is built
     * once and then only toggled, while the dam, earthquake and volcano lists are replaced
     * whenever their LiveData emits.
     */
    private List<Marker> mDamMarkers = null;
    private List<Marker> mPlantMarkers = null;
    private List<Marker> mEarthquakeMarkers = null;
    private List<Marker> mVolcanoMarkers = null;
    private List<Marker> mUserDefinedDataPointMarkers = null;
    /**
     * Non-null observer fields also mark that the matching LiveData is already observed, so later
     * layer toggles only refresh or re-show instead of subscribing again.
     */
    private Observer<List<Earthquake>> mObserverQuakes;
    private Observer<List<Volcano>> mObserverVolcanoes;
    private Observer<List<Dam>> mObserverDams;
    /**
     * Overlay fields stay null until the layer is first shown; population count and plate
     * boundaries are then kept and only toggled, while aerosol and fire overlays are removed and
     * nulled on hide.
     */
    private WMTSTileProvider mTileProviderPopCount = null;
    private TileOverlay mOverlayPopCount = null;
    private WMTSTileProvider mTileProviderAerosolOpticalDepth = null;
    private TileOverlay mOverlayAerosolOpticalDepth = null;
    private TileOverlay mOverlayFires1 = null;
    private TileOverlay mOverlayFires2 = null;
    private TileOverlay mOverlayPlateBoundaries = null;
    private ProgressBar mSpinner;
    /**
     * Marker whose next getInfoContents call should render the population estimate; set by
     * viewPopEstimateForDataPoint and cleared by getInfoContents on its next call for any marker.
     */
    private Marker mMarkerForPopulationEstimateDisplay = null;
    /**
     * Red preview circle shown while the radius dialog is open; getCircleForDataPointForReason
     * removes any earlier one before drawing, so at most one is tracked.
     */
    private Circle mCircleForDrawing = null;
    private ImageButton mBtnBaseMapLayerSwitcher;
    private ImageButton mBtnDataLayerSwitcher;
    private ImageButton mBtnRasterLayerSwitcher;
    private ImageButton mBtnUserDefinedPointHelp;
    private ImageButton mBtnLegend;
    private ImageButton mBtnInfoView;
    /**
     * Menu item id of the current base map, used to check the matching item when the base layer
     * popup opens.
     */
    private int mBaseMapLayerType = R.id.BaseLayerStandard;

    public MapFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initialize view model
        FragmentActivity parentActivity = getActivity();
        // requireNonNull throws if the fragment is not attached; init() runs each time onCreate
        // does, and with the instance retained below onCreate is not repeated on configuration
        // changes.
        mHazpopViewModel = ViewModelProviders.of(Objects.requireNonNull(parentActivity)).get(HazpopViewModel.class);
        mHazpopViewModel.init();

        // set to retain instance
        this.setRetainInstance(true);

        // create map fragment as child fragment
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The child map fragment is retained as well, and getMapAsync registers this fragment to
        // receive onMapReady; the transaction puts the map into the R.id.map container of the
        // layout inflated in onCreateView.
        mapFragment.setRetainInstance(true);
        mapFragment.getMapAsync(this);
        getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_map, container, false);

        // progress spinner might be shown at load time
        mSpinner = layoutView.findViewById(R.id.ProgressBar);
        // Both branches hide the spinner; when the view is rebuilt from saved state, the retained
        // fragment still holds the old preview circle field, so it is removed and cleared first.
        if (savedInstanceState == null)
        {
            hideSpinner();
        }
        else
        {
            // discard any circle left over from drawing
            if (mCircleForDrawing != null)
            {
                mCircleForDrawing.remove();
                mCircleForDrawing = null;
            }
            hideSpinner();
        }

        return layoutView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // onClick compares views by identity, so these fields are reassigned on every view
        // creation; a retained fragment would otherwise keep references to buttons of a destroyed
        // view.
        mBtnBaseMapLayerSwitcher = view.findViewById(R.id.btnBaseLayerSwitcher);
        mBtnBaseMapLayerSwitcher.setOnClickListener(this);

        mBtnDataLayerSwitcher = view.findViewById(R.id.btnDataLayerSwitcher);
        mBtnDataLayerSwitcher.setOnClickListener(this);

        mBtnRasterLayerSwitcher = view.findViewById(R.id.btnRasterLayerSwitcher);
        mBtnRasterLayerSwitcher.setOnClickListener(this);

        mBtnUserDefinedPointHelp = view.findViewById(R.id.btnUserDefinedPointHelp);
        mBtnUserDefinedPointHelp.setOnClickListener(this);

        mBtnLegend = view.findViewById(R.id.btnLegend);
        mBtnLegend.setOnClickListener(this);

        mBtnInfoView = view.findViewById(R.id.btnInfoView);
        mBtnInfoView.setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Every map setup step lives here because the map only exists once this callback fires;
        // the base type is reset to normal and the recorded menu choice is kept in step with it.
        mMap = googleMap;

        // set map type
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mBaseMapLayerType = R.id.BaseLayerStandard;

        // padding for view controls
        mMap.setPadding(0,150,0,0);

        // info window interactive event
        mMap.setInfoWindowAdapter(this);
        mMap.setOnInfoWindowClickListener(this);

        // mapping events
        mMap.setOnMapLongClickListener(this); // user-defined points
        mMap.setOnCircleClickListener(this);

        // location permissions
        enableMyLocation();

        // always observe dams; their markers need the map, so not before it is ready
        getDams();
    }

    /**
     * Reached twice in the permission flow: from onMapReady, where a missing grant triggers a
     * request, and from onRequestPermissionsResult once granted. With mMap still null nothing is
     * enabled; getActivity() is cast to AppCompatActivity for the request helper.
     */
    private void enableMyLocation()
    {
        Context context = Objects.requireNonNull(getActivity());

        // check for coarse location permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // request permission
            PermissionUtils.requestPermission((AppCompatActivity)getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, false);
        }
        else if (mMap != null)
        {
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationButtonClickListener(this);
            mMap.setOnMyLocationClickListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only location results are handled; if coarse location was refused nothing happens and
        // the my-location layer stays off.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        }
    }

    /**
     * A long press opens the naming prompt directly without an estimate, whereas tapping the
     * my-location dot offers the choice through showOptionsForUserLocation.
     */
    @Override
    public void onMapLongClick(final LatLng latLng)
    {
        // initiate long-click sequence
        initiateUserDefinedPointAtLocation(latLng, false);
    }

    /**
     * Offers three actions for a location in a bottom sheet 500 pixels wide; each button dismisses
     * the sheet before acting, and the two create buttons differ only in whether a population
     * estimate follows.
     */
    private void showOptionsForUserLocation(final LatLng latLng)
    {
        View view = getLayoutInflater().inflate(R.layout.user_location_options, null);
        final CustomWidthBottomSheetDialog bottomSheetDialog = new CustomWidthBottomSheetDialog(Objects.requireNonNull(getActivity()), 500);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCancelable(true);

        Button btnCreatePoint = bottomSheetDialog.findViewById(R.id.btnCreateUserPoint);
        Button btnCreatePointGetPopEstimate = bottomSheetDialog.findViewById(R.id.btnCreateUserPointGetPopEstimate);

        Button btnCancel = bottomSheetDialog.findViewById(R.id.btnCancel);

        btnCreatePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                initiateUserDefinedPointAtLocation(latLng, false);
            }
        });

        btnCreatePointGetPopEstimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                initiateUserDefinedPointAtLocation(latLng, true);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        // BottomSheetBehavior.from needs the container that setContentView placed the layout into,
        // so the peek height of 375 pixels is set on the parent of the inflated view.
        View parentView = (View) view.getParent();
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(parentView);
        bottomSheetBehavior.setPeekHeight(375);
        bottomSheetDialog.show();
    }

    /**
     * Opens a non-cancelable naming prompt, so only OK or Cancel closes it. OK trims the name,
     * substitutes a default for a blank one, makes it unique, creates the point in the view model
     * and then adds its marker, optionally starting an estimate.
     */
    public void initiateUserDefinedPointAtLocation(final LatLng latLng, final boolean bGetPopEstimate)
    {
        // prompt for the name of the user-defined point
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.user_defined_point_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        alertDialogBuilder.setView(view);

        final TextView txtUserDefinedPointDetail = view.findViewById(R.id.txtUserDefinedPointDetail);
        final EditText txtUdpName = view.findViewById(R.id.edtUserDefinedPointName);

        // configure prompt properties
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String strUserDefinedPointName = txtUdpName.getText().toString().trim();
                                if (strUserDefinedPointName.isEmpty())
                                {
                                    strUserDefinedPointName = "Unnamed User Point";
                                }

                                // Example: typing "Camp" when a point named "Camp" already exists
                                // yields "Camp #1".
                                strUserDefinedPointName = getUserDefinedDataPointNameWithBaseName(strUserDefinedPointName);
                                UserDefinedDataPoint userDefinedDataPoint = mHazpopViewModel.createUserDefinedDataPoint(strUserDefinedPointName, latLng);

                                addUserDefinedDataPointToMap(userDefinedDataPoint, bGetPopEstimate);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel and close prompt
                                dialog.cancel();
                            }
                        });

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Looks names up by exact match in the view model. Trace: base "Camp" exists and "Camp #1"
     * exists, so the loop tries "Camp #1" (found), then "Camp #2" (absent) and returns "Camp #2";
     * numbering starts at 1 each time, so the lowest free serial in sequence is used.
     */
    private String getUserDefinedDataPointNameWithBaseName(String strBaseName)
    {
        // return the base name unless there is already a user-defined point in
        // the view model with this name, in which case, return the name with a serial number suffix
        UserDefinedDataPoint userDefinedDataPoint = mHazpopViewModel.getUserDefinedDataPointByName(strBaseName);
        if (userDefinedDataPoint == null)
        {
            return strBaseName;
        }

        int nSerialNo = 1;
        String strName = null;
        while (userDefinedDataPoint != null)
        {
            strName = strBaseName + " #" + nSerialNo;
            userDefinedDataPoint = mHazpopViewModel.getUserDefinedDataPointByName(strName);
            nSerialNo++;
        }

        return strName;
    }

    private void addUserDefinedDataPointToMap(final UserDefinedDataPoint userDefinedDataPoint,
                                              final boolean bWithGetPopEst)
    {
        // Anchor 0.5/0.5 centers the icon on the position; the tag links the marker back to its
        // point for getMarkerForUserDefinedPoint and showOptionsForMarker.
        MarkerOptions options = new MarkerOptions().position(userDefinedDataPoint.getLatLng())
                .title(userDefinedDataPoint.getTitle())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.udp_in_map))
                .anchor(0.5f, 0.5f);
        Marker marker = mMap.addMarker(options);
        marker.setTag(userDefinedDataPoint);

        // Created lazily on the first user-defined point; until then getMarkerForUserDefinedPoint
        // finds nothing.
        if (mUserDefinedDataPointMarkers == null)
        {
            mUserDefinedDataPointMarkers = new ArrayList<Marker>();
        }
        mUserDefinedDataPointMarkers.add(marker);

        // The estimate is requested with the new marker so that circle drawing and the later info
        // window can refer to it.
        if (bWithGetPopEst)
        {
            getPopEstimateForDataPoint(userDefinedDataPoint, marker);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void finalize() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v)
    {
        // Routes clicks by button identity; a view matching none of the fields is ignored.
        if (v == mBtnBaseMapLayerSwitcher)
        {
            showBaseMapLayerSwitcher(v);
        }
        else if (v == mBtnDataLayerSwitcher)
        {
            showDataLayerSwitcher(v);
        }
        else if (v == mBtnRasterLayerSwitcher)
        {
            showRasterLayerSwitcher(v);
        }
        else if (v == mBtnUserDefinedPointHelp)
        {
            showUserDefinedPointHelp(v);
        }
        else if (v == mBtnLegend)
        {
            showLegend(v);
        }
        else if (v == mBtnInfoView)
        {
            showInfoView();
        }
    }

    private void showBaseMapLayerSwitcher(View v)
    {
        // Base map items are made checkable at runtime and the one equal to mBaseMapLayerType is
        // checked; the selection is handled in onMenuItemClick, where these ids have no LayerInfo.
        PopupMenu popup = new PopupMenu(this.getActivity().getApplicationContext(), v);
        popup.inflate(R.menu.base_layer_switcher_menu);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();

        int nItemCount = menu.size();
        for (int i = 0; i < nItemCount; i++)
        {
            MenuItem item = menu.getItem(i);
            item.setCheckable(true);
            int nItemId = item.getItemId();

            if (nItemId == mBaseMapLayerType)
            {
                item.setChecked(true);
            }
        }

        popup.show();
    }

    private void showDataLayerSwitcher(View v)
    {
        showLayerSwitcher(v, R.menu.data_layer_switcher_menu);
    }

    private void showRasterLayerSwitcher(View v)
    {
        showLayerSwitcher(v, R.menu.raster_layer_switcher_menu);
    }

    /**
     * Shared by the data and raster menus. Check marks are recomputed from the view model on every
     * opening, so a layer deselected after a connectivity failure shows unchecked; items without
     * LayerInfo keep their resource state.
     */
    private void showLayerSwitcher(View v, int nMenuId)
    {
        PopupMenu popup = new PopupMenu(this.getActivity().getApplicationContext(), v);
        popup.inflate(nMenuId);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();

        int nItemCount = menu.size();
        for (int i = 0; i < nItemCount; i++)
        {
            MenuItem item = menu.getItem(i);
            int nItemId = item.getItemId();
            LayerInfo layerInfo = mHazpopViewModel.getLayerInfoById(nItemId);
            if (layerInfo != null)
            {
                item.setChecked(layerInfo.isSelected());
            }
        }

        popup.show();
    }

    private void showUserDefinedPointHelp(View v)
    {
        // Builds the help popup in code: a centered text above an OK button that dismisses it.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView helpText = new TextView(getActivity());
        helpText.setText(getActivity().getResources().getString(R.string.help_text_user_defined_point));

        helpText.setPadding(0, 0, 20, 20);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        helpText.setGravity(Gravity.CENTER);
        // Zero dip converts to 0 pixels, so setLineSpacing adds no extra space and only applies
        // the 0.5 multiplier, halving the line height.
        float nSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0,  getResources().getDisplayMetrics());
        float newLineHeight = 0.5f;
        helpText.setLineSpacing(nSpace, newLineHeight);

        helpText.setLayoutParams(textParams);
        Button btnOk = new Button(getActivity());
        btnOk.setText("OK");

        linearLayout.addView(helpText);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.addView(btnOk, btnParams);

        final PopupWindow popup = new PopupWindow(linearLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setContentView(linearLayout);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        // The popup appears below the help button, offset 10 pixels right and down; being
        // focusable and outside-touchable, a tap elsewhere also closes it.
        popup.showAsDropDown(v, 10, 10);
    }

    private void showLegend(View v)
    {
        // Inflates the legend layout into a focusable popup that closes on an outside tap; it is
        // shown 175 pixels left of and 50 pixels below the legend button.
        final View viewLegend = getLayoutInflater().inflate(R.layout.legend_popup, null);

        final PopupWindow popup = new PopupWindow(viewLegend, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        popup.showAsDropDown(v, -175, 50);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Items with a LayerInfo are data or raster layers toggled from the item's current check
        // state, which showLayerSwitcher set from the same LayerInfo; other ids are treated as
        // base map choices, and unknown ids change nothing. Returning true consumes the click.
        int nId = item.getItemId();

        LayerInfo layerInfo = mHazpopViewModel.getLayerInfoById(nId);
        if (layerInfo != null)
        {
            // Check mark and LayerInfo are updated before the layer code runs;
            // showLayerWithLayerInfo may reset the selection again when offline.
            if (item.isChecked())
            {
                item.setChecked(false);
                layerInfo.setIsSelected(false);

                hideLayerWithLayerInfo(layerInfo);
            }
            else
            {
                item.setChecked(true);
                layerInfo.setIsSelected(true);

                showLayerWithLayerInfo(layerInfo);
            }
        }
        else
        {
            switch (nId)
            {
                // Only the recorded type changes for base maps; the item's check mark is rebuilt
                // from mBaseMapLayerType the next time the popup opens.
                case R.id.BaseLayerStandard:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mBaseMapLayerType = nId;
                    break;
                case R.id.BaseLayerSatellite:
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mBaseMapLayerType = nId;
                    break;
                case R.id.BaseLayerHybrid:
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mBaseMapLayerType = nId;
                    break;
            }
        }

        return true;
    }

    private void showLayerWithLayerInfo(LayerInfo layerInfo)
    {
        // Raster layers need the network; when offline the user is alerted, LayerInfo is
        // deselected and nothing is drawn. Layers are then chosen by comparing the LayerName enum
        // by identity.
        if (LayerInfo.LayerType.LayerTypeRaster == layerInfo.getLayerType())
        {
            if (!isConnectedElseAlertUserAndUpdateLayerInfo(layerInfo))
            {
                return;
            }
        }

        if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNamePowerPlants)
        {
            // Plant markers are created once from the view model's list and only toggled
            // afterwards. An empty or null list shows an alert and leaves mPlantMarkers null, so
            // the next show tries again.
            if (mPlantMarkers == null)
            {
                List<PowerPlant> powerPlants = mHazpopViewModel.getPowerPlants();
                if (powerPlants != null && powerPlants.size() > 0)
                {
                    mPlantMarkers = new ArrayList<Marker>();
                    if (powerPlants != null)
                    {
                        for (PowerPlant powerPlant : powerPlants)
                        {
                            int nReactors = powerPlant.getNbrReactors();
                            String strSnippet;
                            // Example: 1 reactor and total 900 gives "1 Reactor, Total Power:
                            // 900"; 3 reactors and total 2400 gives "3 Reactors, Total Power:
                            // 2400".
                            if (nReactors == 1)
                            {
                                strSnippet = String.format("1 Reactor, Total Power: %d", powerPlant.getTotalPower());
                            }
                            else
                            {
                                strSnippet = String.format("%d Reactors, Total Power: %d", nReactors, powerPlant.getTotalPower());
                            }
                            Marker marker = mMap.addMarker(new MarkerOptions().position(powerPlant.getLatLng())
                                    .title(powerPlant.getTitle())
                                    .snippet(strSnippet)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.plant_in_map))
                                    .anchor(0.5f, 0.5f));
                            marker.setTag(powerPlant);
                            mPlantMarkers.add(marker);
                        }
                    }
                }
                else
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                    alertBuilder.setTitle("Oops");
                    alertBuilder.setMessage("Sorry, cannot display power plants.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setNeutralButton("OK", null);
                    alertBuilder.show();
                }
            }
            else
            {
                for (Marker marker : mPlantMarkers)
                {
                    marker.setVisible(true);
                }
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameDams)
        {
            // Dam markers already exist once the observer from onMapReady has fired; if the list
            // has not arrived yet, onDamsChanged reveals them itself when it finds the layer
            // selected.
            showDams();
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameEarthquakes)
        {
            getQuakesWithLayerInfo(layerInfo);
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameVolcanoes)
        {
            getVolcanoesWithLayerInfo(layerInfo);
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNamePopulationCount)
        {
            if (mOverlayPopCount == null)
            {
                // Tiles are 256 by 256 pixels. Transparency 0.3 makes the overlay 30 percent
                // see-through over the base map; the overlay is kept and only hidden when the
                // layer is turned off.
                mTileProviderPopCount = new WMTSTileProvider(256, 256, WMTS_TEMPLATE_POP_COUNT);
                mOverlayPopCount = mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(mTileProviderPopCount));
                mOverlayPopCount.setTransparency(0.3f);
            }
            else
            {
                mOverlayPopCount.setVisible(true);
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameAerosolOpticalDepth)
        {
            if (mOverlayAerosolOpticalDepth == null)
            {
                // set date of tile to yesterday
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_AEROSOL_OPTICAL_DEPTH);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String strUrl = WMTS_TEMPLATE_AEROSOL_OPTICAL_DEPTH;
                // String.replace substitutes every occurrence of the pattern text in the template
                // with the formatted date.
                strUrl = strUrl.replace(DATE_FORMAT_AEROSOL_OPTICAL_DEPTH, simpleDateFormat.format(calendar.getTime()));
                mTileProviderAerosolOpticalDepth = new WMTSTileProvider(256, 256, strUrl);

                mOverlayAerosolOpticalDepth = mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(mTileProviderAerosolOpticalDepth));
            }
            else
            {
                mOverlayAerosolOpticalDepth.setVisible(true);
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameActiveFire)
        {
            // active fire wms
            if (mOverlayFires1 == null)
            {
                TileProvider tileProviderActiveFire = WMSTileProviderFactory.getTileProvider(mHazpopViewModel.getWmsProviderForFires(1));
                mOverlayFires1 = mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(tileProviderActiveFire));
            }
            else
            {
                mOverlayFires1.setVisible(true);
            }
            if (mOverlayFires2 == null)
            {
                TileProvider tileProviderActiveFire = WMSTileProviderFactory.getTileProvider(mHazpopViewModel.getWmsProviderForFires(2));
                mOverlayFires2 = mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(tileProviderActiveFire));
            }
            else
            {
                mOverlayFires2.setVisible(true);
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNamePlateBoundaries)
        {
            // plate boundaries wms

            if (mOverlayPlateBoundaries == null)
            {
                // The plate boundary overlay is built once and afterwards only toggled.
                TileProvider tileProviderPlateBoundaries = WMSTileProviderFactory.getTileProvider(mHazpopViewModel.getWmsProviderForPlateBoundaries());
                mOverlayPlateBoundaries = mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(tileProviderPlateBoundaries));
            }
            else
            {
                mOverlayPlateBoundaries.setVisible(true);
            }
        }
    }

    private void hideLayerWithLayerInfo(LayerInfo layerInfo)
    {
        // Marker layers are hidden rather than removed, so showing them again needs no rebuild;
        // overlays differ per layer as described at the fields.
        if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNamePowerPlants)
        {
            if (mPlantMarkers != null)
            {
                for (Marker marker : mPlantMarkers)
                {
                    marker.setVisible(false);
                }
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameDams)
        {
            hideDams();
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameEarthquakes)
        {
            hideQuakes();
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameVolcanoes)
        {
            hideVolcanoes();
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNamePopulationCount)
        {
            if (mOverlayPopCount != null)
            {
                mOverlayPopCount.setVisible(false);
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameAerosolOpticalDepth)
        {
            if (mOverlayAerosolOpticalDepth != null)
            {
                mOverlayAerosolOpticalDepth.setVisible(false);
                mOverlayAerosolOpticalDepth.remove();
                // Removing the overlay and dropping both references makes the next show build a
                // new provider. The tile date is then recomputed as yesterday at that moment
                // instead of being kept from the first display.
                mOverlayAerosolOpticalDepth = null;
                mTileProviderAerosolOpticalDepth = null;
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNameActiveFire)
        {
            if (mOverlayFires1 != null ||
                mOverlayFires2 != null)
            {
                if (mOverlayFires1 != null)
                {
                    mOverlayFires1.setVisible(false);
                    mOverlayFires1.remove();
                }
                if (mOverlayFires2 != null)
                {
                    mOverlayFires2.setVisible(false);
                    mOverlayFires2.remove();
                }
                // Both fire overlays are removed and dropped together, so the next show asks the
                // view model for fresh WMS providers for indices 1 and 2.
                mOverlayFires1 = null;
                mOverlayFires2 = null;
            }
        }
        else if (layerInfo.getLayerName() == LayerInfo.LayerName.LayerNamePlateBoundaries)
        {
            // Plate boundaries keep their overlay and provider; only visibility changes.
            if (mOverlayPlateBoundaries != null)
            {
                mOverlayPlateBoundaries.setVisible(false);
            }
        }
    }

    @Override
    public void onCircleClick(Circle circle)
    {
        // Saved circles carry their marker as tag, so tapping a circle opens that marker's info
        // window, and a tap on that window leads on to the options sheet; the preview circle has
        // no tag and is not clickable.
        Object tag = circle.getTag();
        if (tag != null && tag instanceof Marker)
        {
            ((Marker)tag).showInfoWindow();
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // The flag is one-shot: it is cleared on every call, whether or not this marker matches,
        // so only the first info window after viewPopEstimateForDataPoint renders the estimate and
        // later ones fall back to title and snippet.
        if (mMarkerForPopulationEstimateDisplay != null && marker.equals(mMarkerForPopulationEstimateDisplay))
        {
            mMarkerForPopulationEstimateDisplay = null;

            // display population estimate
            DataPoint dataPoint = (DataPoint) marker.getTag();
            if (dataPoint == null)
            {
                return null;
            }
            PopulationEstimateRequestHandle handle = dataPoint.getPopEstimateRequestHandle();
            if (handle == null)
            {
                return null;
            }
            if (handle.isSuccessful())
            {
                PopulationEstimate popEstimate = handle.getPopulationEstimate();

                View view = getLayoutInflater().inflate(R.layout.population_estimate_info_window, null);

                TextView txtPopulation = view.findViewById(R.id.txtPopulation);
                // The "%,d" pattern groups digits by locale; in English, 1234567 prints as
                // "1,234,567".
                String strPopulation = String.format("%,d", popEstimate.getPopulation2015());
                final SpannableString spannedPopulation = new SpannableString("Population: " + strPopulation);
                // The span covers only the label: "Population:" is 11 characters, so indexes 0 to
                // 10 turn red and the number keeps the default color.
                spannedPopulation.setSpan(new ForegroundColorSpan(Color.RED), 0, "Population:".length(), 0);
                txtPopulation.setText(spannedPopulation);

                TextView txtLandArea = view.findViewById(R.id.txtLandarea);
                String strLandArea = String.format("%,d km2", popEstimate.getLandarea());
                final SpannableString spannedLandArea = new SpannableString("Land Area: " + strLandArea);
                spannedLandArea.setSpan(new ForegroundColorSpan(Color.RED), 0, "Land Area:".length(), 0);
                txtLandArea.setText(spannedLandArea);

                // Rendering the window also centers the camera on the data point.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(dataPoint.getLatLng()));

                return view;
            }

            return null;
        }

        mMarkerForPopulationEstimateDisplay = null;

        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // show options for marker
        showOptionsForMarker(marker);
    }

    @Override
    public void onMyLocationClick(@NonNull Location location)
    {
        // show options for this location
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // determine if near existing point
        UserDefinedDataPoint userDefinedDataPoint = getUserDefinedPointNearLocation(latLng);

        if (userDefinedDataPoint == null)
        {
            showOptionsForUserLocation(latLng);
        }
        else
        {
            Marker marker = getMarkerForUserDefinedPoint(userDefinedDataPoint);
            if (marker != null)
            {
                marker.showInfoWindow();
            }
        }
    }

    private UserDefinedDataPoint getUserDefinedPointNearLocation(LatLng latLng)
    {
        // Scans points in view-model order and returns the first whose great-circle distance in
        // meters is within the configured limit, not the nearest. Example: limit 100, points at
        // 150 m then 80 m returns the 80 m one; no point within range returns null.
        int nMaxMetersUserLocationToUserDefinedPoint = getContext().getResources().getInteger(R.integer.MAX_METERS_USER_LOCATION_TO_USER_DEFINED_POINT);

        UserDefinedDataPoint userDefinedDataPointReturn = null;
        double distanceTmp;
        for (UserDefinedDataPoint userDefinedDataPoint : mHazpopViewModel.getUserDefinedDataPoints())
        {
            distanceTmp = SphericalUtil.computeDistanceBetween(latLng, userDefinedDataPoint.getLatLng());
            if (distanceTmp <= nMaxMetersUserLocationToUserDefinedPoint)
            {
                userDefinedDataPointReturn = userDefinedDataPoint;
                break;
            }
        }

        return userDefinedDataPointReturn;
    }

    /**
     * Matches markers to the point by reference identity through their tags; returns null when no
     * list exists or nothing matches.
     */
    private Marker getMarkerForUserDefinedPoint(UserDefinedDataPoint userDefinedDataPoint)
    {
        Marker markerReturn = null;
        if (mUserDefinedDataPointMarkers != null)
        {
            for (Marker marker : mUserDefinedDataPointMarkers)
            {
                Object tag = marker.getTag();
                if (tag != null && tag instanceof UserDefinedDataPoint)
                {
                    UserDefinedDataPoint userDefinedDataPointCompare = (UserDefinedDataPoint) tag;
                    if (userDefinedDataPointCompare == userDefinedDataPoint)
                    {
                        markerReturn = marker;
                    }
                }
            }
        }

        return markerReturn;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    private void showOptionsForMarker(Marker marker)
    {
        // Markers without a tag, or whose tag is not a DataPoint, open nothing.
        Object objectForMarker = marker.getTag();
        if (objectForMarker == null)
        {
            return;
        }

        if (objectForMarker instanceof DataPoint)
        {
            final DataPoint dataPoint = (DataPoint)objectForMarker;

            View view = getLayoutInflater().inflate(R.layout.data_point_options, null);

            // Bottom sheet of options whose buttons depend on the point's type, its population
            // estimate state and whether it has a circle.
            final CustomWidthBottomSheetDialog bottomSheetDialog = new CustomWidthBottomSheetDialog(Objects.requireNonNull(getActivity()), 500);
            
            bottomSheetDialog.setContentView(view);
            bottomSheetDialog.setCancelable(true);

            Button btnDetails = bottomSheetDialog.findViewById(R.id.btnDetails);
            Button btnPopEstimate = bottomSheetDialog.findViewById(R.id.btnPopEstimate);
            Button btnCircleOptions = bottomSheetDialog.findViewById(R.id.btnCircleOptions);
            Button btnCircleRemove = bottomSheetDialog.findViewById(R.id.btnCircleRemove);
            Button btnCancel = bottomSheetDialog.findViewById(R.id.btnCancel);

            // User-defined points have no details, so that button is removed; other types pass the
            // point to showDetailsForDataPoint.
            if (DataPoint.DataPointType.DataPointTypeUserDefined == dataPoint.getType())
            {
                btnDetails.setVisibility(View.GONE);
            }
            else
            {
                btnDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        showDetailsForDataPoint(dataPoint);
                    }
                });
            }

            // determine if pop estimate pending
            boolean bPopEstRequestPending = false;
            PopulationEstimateRequestHandle popEstimateRequestHandle = dataPoint.getPopEstimateRequestHandle();
            if (popEstimateRequestHandle != null)
            {
                if (popEstimateRequestHandle.isRequestPending())
                {
                    bPopEstRequestPending = true;
                }
            }

            // Estimate button cases: no handle starts a request; a pending handle leaves the
            // button disabled; a finished successful one views the result; a finished unsuccessful
            // one removes the button.
            if (popEstimateRequestHandle == null)
            {
                btnPopEstimate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        getPopEstimateForDataPoint(dataPoint, marker);
                    }
                });
            }
            else
            {
                if (bPopEstRequestPending)
                {
                    btnPopEstimate.setText("View Population Estimate");
                    // Alpha 64 of 255 shows the button at about a quarter of full opacity,
                    // matching its grey text and disabled state.
                    btnPopEstimate.getBackground().setAlpha(64);
                    btnPopEstimate.setTextColor(Color.parseColor("#808080"));
                    btnPopEstimate.setEnabled(false);
                }
                else
                {
                    if (popEstimateRequestHandle.isSuccessful())
                    {
                        btnPopEstimate.setText("View Population Estimate");
                        btnPopEstimate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomSheetDialog.dismiss();
                                viewPopEstimateForDataPoint(dataPoint, marker);
                            }
                        });
                    }
                    else
                    {
                        btnPopEstimate.setVisibility(View.GONE);
                    }
                }
            }


            if (dataPoint.getCircle() == null)
            {
                btnCircleOptions.setText("Draw Circle");
            }
            else
            {
                btnCircleOptions.setText("Change Circle Size");

                // While an estimate is pending the circle cannot be resized, because the running
                // request is tied to the current circle.
                if (bPopEstRequestPending)
                {
                    btnCircleOptions.getBackground().setAlpha(64);
                    btnCircleOptions.setTextColor(Color.parseColor("#808080"));
                    btnCircleOptions.setEnabled(false);
                }
            }
            btnCircleOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    getCircleForDataPointForReason(dataPoint,
                            marker,
                            CircleRequestReason.RequestReasonVisualDisplay);
                }
            });

            // Removal is hidden when there is no circle or an estimate is pending;
            // removeCircleForDataPoint checks pending state again itself.
            if (dataPoint.getCircle() == null || bPopEstRequestPending)
            {
                btnCircleRemove.setVisibility(View.GONE);
            }
            else
            {
                btnCircleRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        removeCircleForDataPoint(dataPoint, marker);
                    }
                });
            }

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                }
            });

            View parentView = (View) view.getParent();
            BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(parentView);
            // Peek height of 575 pixels, taller than the location sheet because this one holds
            // five buttons.
            bottomSheetBehavior.setPeekHeight(575);
            bottomSheetDialog.show();
        }
    }

    private void getDams()
    {
        // Subscribes once; because the fragment is retained, the observer field survives and the
        // dams LiveData is not observed twice.
        if (mObserverDams == null)
        {
            mObserverDams = new Observer<List<Dam>>()
            {
                @Override
                public void onChanged(@Nullable List<Dam> dams) {
                    onDamsChanged(dams);
                }
            };

            // With this fragment as lifecycle owner, callbacks arrive only while it is started and
            // the observer is dropped when it is destroyed.
            mHazpopViewModel.getDams().observe(this, mObserverDams);
        }
    }

    private void showDams()
    {
        if (mDamMarkers != null)
        {
            for (Marker marker : mDamMarkers)
            {
                marker.setVisible(true);
            }
        }
    }

    public void onDamsChanged(List<Dam> dams) {
        // create a hidden marker with title and location for each dam
        mDamMarkers = new ArrayList<Marker>();
        if (dams != null && dams.size() > 0)
        {
            for (Dam dam : dams)
            {
                MarkerOptions options = new MarkerOptions().position(dam.getLatLng())
                        .title(dam.getTitle())
                        .snippet(dam.getLocation(getActivity()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.dams_in_map))
                        .anchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(options);
                marker.setTag(dam);
                marker.setVisible(false); // shown only when the dams layer is selected
                mDamMarkers.add(marker);
            }

            // active?
            LayerInfo layerInfo = mHazpopViewModel.getLayerInfoByName(LayerInfo.LayerName.LayerNameDams);
            if (layerInfo != null && layerInfo.isSelected())
            {
                showDams();
            }
        }
        else
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            alertBuilder.setTitle("Oops");
            alertBuilder.setMessage("Sorry, error retrieving dams.");
            alertBuilder.setCancelable(false);
            alertBuilder.setNeutralButton("OK", null);
            alertBuilder.show();
        }
    }

    private void hideDams()
    {
        if (mDamMarkers != null)
        {
            for (Marker marker : mDamMarkers)
            {
                marker.setVisible(false);
            }
        }
    }

    private boolean isConnectedElseAlertUserAndUpdateLayerInfo(LayerInfo layerInfo)
    {
        // Besides reporting connectivity, a false result alerts the user and deselects the layer
        // so the menu shows it unchecked next time.
        if (NetworkUtil.isConnected())
        {
            return true;
        }

        alertUserNoInternetConnectivity();
        layerInfo.setIsSelected(false);

        return false;
    }

    private void getQuakesWithLayerInfo(final LayerInfo layerInfo)
    {
        // Three paths: first subscription after a connectivity check, which shows the spinner and
        // observes; a refresh when the cache has expired; otherwise the existing markers are shown
        // again. A failed connectivity check deselects the layer and draws nothing.
        if (mObserverQuakes == null)
        {
            // first request
            if (isConnectedElseAlertUserAndUpdateLayerInfo(layerInfo))
            {
                mObserverQuakes = new Observer<List<Earthquake>>() {
                    @Override
                    public void onChanged(@Nullable List<Earthquake> earthquakes) {
                        onQuakesChanged(earthquakes);
                    }
                };

                showSpinner();
                mHazpopViewModel.getEarthquakes().observe(this, mObserverQuakes);
            }
        }
        else
        {
            // must refresh-elapsed minutes?
            if (shouldRefreshEarthquakes())
            {
                if (isConnectedElseAlertUserAndUpdateLayerInfo(layerInfo))
                {
                    // request again
                    showSpinner();
                    // The returned LiveData is discarded, so new data can only reach
                    // onQuakesChanged through the observer registered on the first request.
                    mHazpopViewModel.getEarthquakes();
                }
            }
            else
            {
                // return cached
                showEarthquakes();
            }
        }
    }

    private boolean shouldRefreshEarthquakes()
    {
        long milliseconds;
        long quakeRetrievelTimestamp, currentTimestamp, millisecondsSinceEarthquakesCached;

        // Example: a 15-minute limit is 900000 ms; data retrieved 10 minutes ago is 600000 ms old,
        // below the limit, so cached markers are reused. The 60000L literal makes the
        // multiplication long.
        int nMaxMinutesToCacheEarthquakes = getContext().getResources().getInteger(R.integer.MAX_MINUTES_CACHE_EARTHQUAKES);

        quakeRetrievelTimestamp = mHazpopViewModel.getEarthquakeRetrievalTimestampMillisecondsFrom1970();
        currentTimestamp = System.currentTimeMillis();
        millisecondsSinceEarthquakesCached = currentTimestamp - quakeRetrievelTimestamp;
        milliseconds = nMaxMinutesToCacheEarthquakes * 60000L;
        if (millisecondsSinceEarthquakesCached >= milliseconds)
        {
            return true;
        }

        return false;
    }

    public void onQuakesChanged(List<Earthquake> earthquakes) {

        // The spinner is hidden before the selection check, so a fetch finishing after the user
        // turned the layer off still clears it and builds no markers.
        hideSpinner();

        LayerInfo layerInfo = mHazpopViewModel.getLayerInfoByName(LayerInfo.LayerName.LayerNameEarthquakes);
        if (layerInfo != null && layerInfo.isSelected())
        {
            // just return if this is not selected
        }
        else
        {
            return;
        }

        // hide current markers, if any (could have called callback again after calling getEarthquakes again)
        hideQuakes();

        // create a marker with title and magnitude for each earthquake
        if (earthquakes != null && earthquakes.size() > 0)
        {
            mEarthquakeMarkers = new ArrayList<Marker>();
            for (Earthquake earthquake : earthquakes)
            {
                // The "%.2f" pattern rounds to two decimals: magnitude 5.678 prints as "Magnitude:
                // 5.68".
                String strSnippet = String.format("Magnitude: %.2f", earthquake.getMagnitude());
                MarkerOptions options = new MarkerOptions().position(earthquake.getLatLng())
                        .title(earthquake.getTitle())
                        .snippet(strSnippet)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.eq_in_map))
                        .anchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(options);
                marker.setTag(earthquake);
                mEarthquakeMarkers.add(marker);
            }
        }
        else
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            alertBuilder.setTitle("Oops");
            alertBuilder.setMessage("Sorry, error retrieving earthquakes or no earthquakes to display.");
            alertBuilder.setCancelable(false);
            alertBuilder.setNeutralButton("OK", null);
            alertBuilder.show();
        }
    }

    private  void showEarthquakes()
    {
        showOrHideEarthquakes(true);
    }

    private void hideQuakes()
    {
        showOrHideEarthquakes(false);
    }

    /**
     * Shared by show and hide; does nothing before the first earthquake list has arrived.
     */
    private void showOrHideEarthquakes(boolean bVisible)
    {
        if (mEarthquakeMarkers != null)
        {
            for (Marker marker : mEarthquakeMarkers)
            {
                marker.setVisible(bVisible);
            }
        }
    }

    private void getVolcanoesWithLayerInfo(final LayerInfo layerInfo)
    {
        // Same three paths as earthquakes: first subscription, refresh after the cache limit, or
        // re-showing cached markers, with each network step gated by the connectivity check.
        if (mObserverVolcanoes == null)
        {
            // first request
            if (isConnectedElseAlertUserAndUpdateLayerInfo(layerInfo))
            {
                mObserverVolcanoes = new Observer<List<Volcano>>() {
                    @Override
                    public void onChanged(@Nullable List<Volcano> volcanoes) {
                        onVolcanoesChanged(volcanoes);
                    }
                };

                showSpinner();
                mHazpopViewModel.getVolcanoes().observe(this, mObserverVolcanoes);
            }
        }
        else
        {
            // must refresh-elapsed minutes?
            if (shouldRefreshVolcanoes())
            {
                if (isConnectedElseAlertUserAndUpdateLayerInfo(layerInfo))
                {
                    // request again
                    showSpinner();
                    // As with earthquakes, the returned LiveData is discarded and new data arrives
                    // through the observer registered on first request.
                    mHazpopViewModel.getVolcanoes();
                }
            }
            else
            {
                // return cached
                showVolcanoes();
            }
        }
    }

    private boolean shouldRefreshVolcanoes()
    {
        long milliseconds;
        long volcanoRetrievalTimestamp, currentTimestamp, millisecondsSinceVolcanoesCached;

        volcanoRetrievalTimestamp = mHazpopViewModel.getVolcanoeRetrievalTimestampMillisecondsFrom1970();
        currentTimestamp = System.currentTimeMillis();
        millisecondsSinceVolcanoesCached = currentTimestamp - volcanoRetrievalTimestamp;

        // Example: a 60-minute limit is 3600000 ms; data retrieved exactly 60 minutes ago is
        // refreshed because the comparison is greater-or-equal.
        int nMaxMinutesToCacheVolcanoes = getContext().getResources().getInteger(R.integer.MAX_MINUTES_CACHE_VOLCANOES);

        milliseconds = nMaxMinutesToCacheVolcanoes * 60000L;
        if (millisecondsSinceVolcanoesCached >= milliseconds)
        {
            return true;
        }

        return false;
    }

    public void onVolcanoesChanged(List<Volcano> volcanoes) {

        // Mirrors onQuakesChanged: clear the spinner, ignore the data if the layer was deselected,
        // hide old markers, then build one marker per volcano with its date as snippet.
        hideSpinner();

        LayerInfo layerInfo = mHazpopViewModel.getLayerInfoByName(LayerInfo.LayerName.LayerNameVolcanoes);
        if (layerInfo != null && layerInfo.isSelected())
        {
            // just return if this is not selected
        }
        else
        {
            return;
        }

        // hide current markers, if any (could have called callback again after calling getVolcanoes again)
        hideVolcanoes();

        // create a marker with title and date for each volcano
        if (volcanoes != null && volcanoes.size() > 0)
        {
            mVolcanoMarkers = new ArrayList<Marker>();
            for (Volcano volcano : volcanoes)
            {
                MarkerOptions options = new MarkerOptions().position(volcano.getLatLng())
                        .title(volcano.getTitle())
                        .snippet(volcano.getDate())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.volcano_in_map))
                        .anchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(options);
                marker.setTag(volcano);
                mVolcanoMarkers.add(marker);
            }
        }
        else
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            alertBuilder.setTitle("Oops");
            alertBuilder.setMessage("Sorry, error retrieving volcanoes or no volcanoes to display.");
            alertBuilder.setCancelable(false);
            alertBuilder.setNeutralButton("OK", null);
            alertBuilder.show();
        }
    }

    private  void showVolcanoes()
    {
        showOrHideVolcanoes(true);
    }

    private void hideVolcanoes()
    {
        showOrHideVolcanoes(false);
    }

    private void showOrHideVolcanoes(boolean bVisible)
    {
        if (mVolcanoMarkers != null)
        {
            for (Marker marker : mVolcanoMarkers)
            {
                marker.setVisible(bVisible);
            }
        }
    }

    private void showDetailsForDataPoint(final DataPoint dataPoint)
    {
        // Details are handed to the activity only if it implements
        // DataPointDetailsSelectedListener; otherwise nothing happens. Earthquakes and volcanoes
        // also need a non-empty details URL, plants and dams go through directly, and other types
        // are ignored.
        DataPointDetailsSelectedListener callback = null;

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null)
        {
            if (fragmentActivity instanceof DataPointDetailsSelectedListener)
            {
                callback = (DataPointDetailsSelectedListener) fragmentActivity;
            }
        }

        if (callback == null)
        {
            return;
        }

        if (dataPoint instanceof Earthquake)
        {
            Earthquake earthquake = (Earthquake) dataPoint;

            // early out if no details page
            String strUrlDetailsPage = earthquake.getUrlDetailsPage();
            if (strUrlDetailsPage == null || strUrlDetailsPage.isEmpty())
            {
                alertUser("Sorry", "There are no details for this earthquake.");
                return;
            }

            // call back to open details
            callback.onEarthquakeSelected(earthquake);
        }
        else if (dataPoint instanceof Volcano)
        {
            Volcano volcano = (Volcano) dataPoint;

            // early out if no details page
            String strUrlDetailsPage = volcano.getUrlDetailsPage();
            if (strUrlDetailsPage == null || strUrlDetailsPage.isEmpty())
            {
                alertUser("Sorry", "There are no details for this volcano.");
                return;
            }

            // call back to open details
            callback.onVolcanoSelected(volcano);
        }
        else if (dataPoint instanceof PowerPlant)
        {
            PowerPlant powerPlant = (PowerPlant) dataPoint;
            callback.onPowerPlantSelected(powerPlant);
        }
        else if (dataPoint instanceof Dam)
        {
            Dam dam = (Dam) dataPoint;
            callback.onDamSelected(dam);
        }
    }

    private void showPowerPlantDetails(final PowerPlant powerPlant)
    {
        // dummy runnable
        Thread runnable =  new Thread(){
            @Override
            public void run(){
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        runnable.start();
    }

    private void getPopEstimateForDataPoint(final DataPoint dataPoint, final Marker marker)
    {
        // early out if max current pop est reached
        PopulationEstimateRunner runner = mHazpopViewModel.getPopulationEstimateRunner();
        int nMaxCurrentPopEstimates = getContext().getResources().getInteger(R.integer.MAX_CURRENT_POP_ESTIMATES);
        if (runner.getNbrPendingPopulationEstimates() >= nMaxCurrentPopEstimates)
        {
            alertUserMaxPopulationEstimatesAlreadyRunning();
            return;
        }

        // early out if no internet connectivity
        if (!NetworkUtil.isConnected())
        {
            alertUserNoInternetConnectivity();
            return;
        }

        // circle displayed?
        if (dataPoint.getCircle() == null)
        {
            // get circle and then request population estimate on OK
            getCircleForDataPointForReason(dataPoint,
                        marker,
                        CircleRequestReason.RequestReasonPopulationEstimate);
        }
        else
        {
            // request population estimate
            requestPopEstimateForDataPoint(dataPoint, marker);
        }
    }

    private void getCircleForDataPointForReason(final DataPoint dataPoint, final Marker marker,
                                                final CircleRequestReason requestReason)
    {
        // Shows a non-cancelable radius dialog over a live red preview circle; OK saves a green
        // clickable circle and may start an estimate according to requestReason, while Cancel only
        // removes the preview.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.circle_size_selector, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        alertDialogBuilder.setView(view);

        // Any preview left from an earlier dialog is removed so only one is drawn.
        if (mCircleForDrawing != null)
        {
            mCircleForDrawing.remove();
            mCircleForDrawing = null;
        }

        final Circle circle;
        double defaultRadiusMeters = 0;

        // A new circle starts at 503000 m; an existing one starts at its saved radius.
        if (dataPoint.getCircle() == null)
        {
            defaultRadiusMeters = 503000;
        }
        else
        {
            defaultRadiusMeters = dataPoint.getCircle().getRadius();
        }

        // Example: 503000 m becomes 503.0 km.
        final double radiusKilometers = (defaultRadiusMeters / 1000.0);

        // display circle on map
        CircleOptions circleOptions = new CircleOptions()
                .center(dataPoint.getLatLng())
                .radius(defaultRadiusMeters)
                .fillColor(getResources().getColor(R.color.colorCircleRed))
                .strokeColor(getResources().getColor(R.color.colorCircleRed));
        mCircleForDrawing = mMap.addCircle(circleOptions);
        // Z-index 2 keeps the preview above saved circles, which use 1.1.
        mCircleForDrawing.setZIndex(2);
        circle = mCircleForDrawing;

        final TextView txtRadius = view.findViewById(R.id.txtRadius);
        final double miles = HazpopUtil.convertKilometersToMiles(radiusKilometers);
        // "%.0f" drops decimals, so 503.0 km shows as "503", followed by the mile value to two
        // decimals.
        txtRadius.setText("Radius = " + String.format("%.0f", radiusKilometers) + " km or " + String.format("%.2f", miles) + " miles");

        final CheckBox chkGetNewPopEst = view.findViewById(R.id.chkGetNewPopEst);
        // The checkbox appears only when resizing for display a point that already has an estimate
        // handle; the OK handler reads its visibility to decide whether the box counts.
        if (requestReason != CircleRequestReason.RequestReasonVisualDisplay || dataPoint.getPopEstimateRequestHandle() == null)
        {
            chkGetNewPopEst.setVisibility(View.GONE);
        }

        SeekBar seekBarRadius = view.findViewById(R.id.seekBarRadius);
        // Progress counts from the 5 km minimum radius, as the listener below reads it.
        seekBarRadius.setProgress((int) radiusKilometers - 5);
        // Example: a starting radius of 503 km sets progress 498; moving to progress 95 shows 100
        // km and sets the preview radius to 100000 m. The listener updates the final circle
        // captured above, not the field.
        seekBarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // calculate values; progress is offset by the 5 km minimum radius
                int nKilometers = value + 5;
                double miles = HazpopUtil.convertKilometersToMiles(nKilometers);

                txtRadius.setText("Radius = " + nKilometers + " km or " + String.format("%.2f", miles) + " miles");

                // nKilometers * 1000 is computed in int and widened to double for setRadius.
                circle.setRadius(nKilometers * 1000); // meters
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        alertDialogBuilder.setCancelable(false)
        .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // save
                        Circle dataPointCircle = dataPoint.getCircle();

                        double adjustedRadiusCircle = circle.getRadius();

                        // remove pending circle
                        circle.remove();

                        // determine if anything has changed
                        if (dataPointCircle != null)
                        {
                            // An unchanged radius returns early, keeping the saved circle and any
                            // estimate; the dialog still closes as AlertDialog buttons dismiss it.
                            if (dataPointCircle.getRadius() == adjustedRadiusCircle)
                            {
                                return;
                            }

                            // remove original circle
                            dataPointCircle.remove();
                        }

                        // proceed with users' response
                        switch (requestReason)
                        {
                            case RequestReasonVisualDisplay:

                                // remove existing pop estimate since the circle has changed
                                PopulationEstimateRequestHandle requestHandle = dataPoint.getPopEstimateRequestHandle();
                                PopulationEstimate populationEstimate = null;
                                if (requestHandle != null)
                                {
                                    populationEstimate = requestHandle.getPopulationEstimate();
                                }
                                if (populationEstimate != null)
                                {
                                    removePopEstimateFromDataPoint(dataPoint);
                                }

                                // Saved circles use a grey fill at alpha 51 of 255, about 20
                                // percent opacity, a green stroke, z-index 1.1 and the marker as
                                // tag so onCircleClick can reopen its info window.
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(dataPoint.getLatLng())
                                        .radius(adjustedRadiusCircle)
                                        .fillColor(Color.argb(51, 128, 128, 128))
                                        .strokeColor(getResources().getColor(R.color.colorCircleGreen));
                                Circle newCircle = mMap.addCircle(circleOptions);
                                newCircle.setTag(marker);
                                newCircle.setZIndex(1.1f);
                                newCircle.setClickable(true);
                                dataPoint.setCircle(newCircle);

                                // get new pop est ?
                                if (chkGetNewPopEst.getVisibility() == View.VISIBLE)
                                {
                                    if (chkGetNewPopEst.isChecked())
                                    {
                                        //  proceed
                                        requestPopEstimateForDataPoint(dataPoint, marker);
                                    }
                                }
                                break;

                            // For an estimate the new circle is stored the same way and the
                            // request always follows.
                            case RequestReasonPopulationEstimate:

                                circleOptions = new CircleOptions()
                                        .center(dataPoint.getLatLng())
                                        .radius(adjustedRadiusCircle)
                                        .fillColor(Color.argb(51, 128, 128, 128))
                                        .strokeColor(getResources().getColor(R.color.colorCircleGreen));
                                newCircle = mMap.addCircle(circleOptions);
                                newCircle.setTag(marker);
                                newCircle.setZIndex(1.1f);
                                newCircle.setClickable(true);
                                dataPoint.setCircle(newCircle);

                                requestPopEstimateForDataPoint(dataPoint, marker);
                                break;
                        }

                       dialog.cancel();
                    }
                })
        .setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    // Cancel removes only the preview; the saved circle and any estimate are left
                    // as they were.
                    public void onClick(DialogInterface dialog, int id) {

                        // remove the circle
                        circle.remove();

                        dialog.cancel();
                    }
                });

        // show alert
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

        // align prompt positioning
        final WindowManager.LayoutParams layoutParams = alert.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        alert.getWindow().setAttributes(layoutParams);
    }

    private void removePopEstimateFromDataPoint(DataPoint dataPoint)
    {
        // Delegates to the runner, which the view model owns, so the change is seen by every
        // screen using the same view model.
        PopulationEstimateRunner runner = mHazpopViewModel.getPopulationEstimateRunner();
        runner.removePopulationEstimateFromDataPoint(dataPoint);
    }

    private void requestPopEstimateForDataPoint(final DataPoint dataPoint, final Marker marker)
    {
        // Connectivity is checked again because this also runs from the radius dialog, after the
        // earlier checks.
        if (!NetworkUtil.isConnected())
        {
            alertUserNoInternetConnectivity();
            return;
        }

        showSpinner();
        PopulationEstimateRunner runner = mHazpopViewModel.getPopulationEstimateRunner();
        final LiveData<PopulationEstimateRequestHandle> liveDataHandle = runner.requestPopulationEstimateForDataPoint(dataPoint);
        // The observer stays attached while the status is pending; on the first non-pending status
        // it hides the spinner and removes itself, so a request produces at most one success or
        // failure report.
        liveDataHandle.observe(this, new Observer<PopulationEstimateRequestHandle>()
            {
                @Override
                public void onChanged(@Nullable PopulationEstimateRequestHandle handle)
                {
                    if (PopulationEstimateRequestHandle.RequestStatus.RequestStatusPending != handle.getRequestStatus())
                    {
                        hideSpinner();

                        liveDataHandle.removeObserver(this);

                        if (PopulationEstimateRequestHandle.RequestStatus.RequestStatusSuccess == handle.getRequestStatus())
                        {
                            PopulationEstimate populationEstimate = handle.getPopulationEstimate();

                            // Example: population 1234, center 40.7128, -74.006, radius 503000
                            // prints as "population: 1234, latitude: 40.71, longitude: -74.01,
                            // radius: 503000.000000".
                            String txt = String.format("population: %s, latitude: %.2f, longitude: %.2f, radius: %f",
                                    populationEstimate.getPopulation2015(),
                                    populationEstimate.getCircle().getCenter().latitude,
                                    populationEstimate.getCircle().getCenter().longitude,
                                    populationEstimate.getCircle().getRadius());
                            // The snackbar is attached to the activity's content view; its action
                            // opens the estimate info window for the marker.
                            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    txt, Snackbar.LENGTH_LONG);
                            snackbar.setAction("show me", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    viewPopEstimateForDataPoint(dataPoint, marker);
                                }
                            });
                            snackbar.show();
                        }
                        else
                        {
                            // unassociate request handle from data point
                            dataPoint.setPopEstimateRequestHandle(null);

                            alertUser("Population Estimate Error", "Unable to obtain population estimate.  Please wait and try again.");
                        }
                    }
                }
            });
    }

    private void cancelPopEstimateForDataPoint(DataPoint dataPoint)
    {
        if (dataPoint.getPopEstimateRequestHandle() != null)
        {
            PopulationEstimateRunner runner = mHazpopViewModel.getPopulationEstimateRunner();
            runner.cancelPopulationEstimateRequest(dataPoint.getPopEstimateRequestHandle());
            dataPoint.setPopEstimateRequestHandle(null);
            hideSpinner();
        }
    }

    private void viewPopEstimateForDataPoint(DataPoint dataPoint, final Marker marker)
    {
        // cycle through view
        //  -- to create infoview
        if (!isMapVisible())
        {
            // show the map first
            HazPopActivity hazPopActivity = (HazPopActivity) getActivity();
            if (hazPopActivity != null)
            {
                hazPopActivity.popBackToMapFragment();
            }
        }
        // Setting the flag before showing lets getInfoContents render the estimate. Hiding first
        // makes the map ask for a fresh window, and setVisible(true) reveals markers of a layer
        // that is currently hidden.
        mMarkerForPopulationEstimateDisplay = marker;
        marker.hideInfoWindow();
        marker.setVisible(true);
        marker.showInfoWindow();
    }

    private void removeCircleForDataPoint(final DataPoint dataPoint, Marker marker)
    {
        // don't remove circle if pop estimate is pending
        if (dataPoint.isPopEstimatePending())
        {
            return;
        }

        if (dataPoint.hasPopEstimate())
        {
            removePopEstimateFromDataPoint(dataPoint);
        }

        // remove circle
        Circle circle = dataPoint.getCircle();
        if (circle != null)
        {
            circle.remove();
        }
        dataPoint.setCircle(null);
    }

    private boolean isMapVisible()
    {
        // Fragment.isVisible is true only when the fragment is added, not hidden and its view is
        // attached and visible.
        return isVisible();
    }

    private void showInfoView()
    {
        // Only a HazPopActivity host can show the info view; any other host ignores the button.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null)
        {
            if (fragmentActivity instanceof HazPopActivity)
            {
                HazPopActivity hazPopActivity = (HazPopActivity) fragmentActivity;
                hazPopActivity.showInfoViewFragment();
            }
        }
    }

    private void showSpinner()
    {
        // One spinner serves earthquake, volcano and estimate loading; show and hide only set
        // visibility without counting requests.
        mSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner()
    {
        mSpinner.setVisibility(View.GONE);
    }

    private void alertUser(String strTitle, String strMessage)
    {
        // Non-cancelable dialog with a single OK button that closes it without further action.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        alertBuilder.setTitle(strTitle);
        alertBuilder.setMessage(strMessage);
        alertBuilder.setCancelable(false);
        alertBuilder.setNeutralButton("OK", null);
        alertBuilder.show();
    }

    private void alertUserMaxPopulationEstimatesAlreadyRunning()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        alertBuilder.setTitle("Max Requests Already Running");
        alertBuilder.setMessage("The maximum number of population estimate requests are currently running.  Please wait and try again.");
        alertBuilder.setCancelable(false);
        alertBuilder.setNeutralButton("OK", null);
        alertBuilder.show();
    }

    private void alertUserNoInternetConnectivity()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        alertBuilder.setTitle("Internet Not Available");
        alertBuilder.setMessage("Your device is currently not connected to the internet.");
        alertBuilder.setCancelable(false);
        alertBuilder.setNeutralButton("OK", null);
        alertBuilder.show();
    }

    /**
     * Tells the radius dialog's OK handler what to do after saving: RequestReasonVisualDisplay
     * adjusts the circle and may re-estimate, RequestReasonPopulationEstimate always requests an
     * estimate.
     */
    private enum CircleRequestReason
    {
        RequestReasonVisualDisplay,
        RequestReasonPopulationEstimate,
        RequestReasonMonitoredRegion
    }
}
