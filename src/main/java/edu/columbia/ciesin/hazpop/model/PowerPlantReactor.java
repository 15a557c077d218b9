package edu.columbia.ciesin.hazpop.model;

import java.io.Serializable;

/**
 * All three fields are set only by the constructor. Serializable, since a plant carries its
 * reactors through a Bundle.
 */
public class PowerPlantReactor implements Serializable {
    private String mReactorName;
    private String mType;
    private String mStatus;

    public PowerPlantReactor(String reactorName, String type, String status) {
        mReactorName = reactorName;
        mType = type;
        mStatus = status;
    }
}
