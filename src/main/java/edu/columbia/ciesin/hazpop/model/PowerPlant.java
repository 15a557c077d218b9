/*
 * Holds one power plant on top of DataPoint's position and type: name, region, country, total
 * power, and the reactors added to it after construction.
 */
package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PowerPlant extends DataPoint {
    private String mCountry;
    private String mPlantName;
    private String mRegion;
    private int mTotalPower;

    private List<PowerPlantReactor> mListReactors;

    public PowerPlant(LatLng position, String plantName, String region, String country, int totalPower) {
        super(DataPointType.DataPointTypePowerPlant, position);
        mPlantName = plantName;
        mRegion = region;
        mCountry = country;
        mTotalPower = totalPower;

        // Starts empty; reactors are appended one at a time through addReactor.
        mListReactors = new ArrayList<>();
    }

    public String getPlantName() {
        return mPlantName;
    }

    public String getRegion() {
        return mRegion;
    }

    public String getCountry() {
        return mCountry;
    }

    public int getTotalPower() {
        return mTotalPower;
    }

    public void addReactor( PowerPlantReactor reactor ) {
        mListReactors.add(reactor);
    }

    /**
     * Counts the reactors added so far, not a value passed to the constructor.
     */
    public int getNbrReactors() {
        return mListReactors.size();
    }

    /**
     * The plant name doubles as the id, so two plants with the same name share an id.
     */
    @Override
    public String getId() {
        return mPlantName;
    }

    @Override
    public String getTitle() {
        return mPlantName;
    }
}
