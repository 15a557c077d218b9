package edu.columbia.ciesin.hazpop.model;

/**
 * All three fields are set only by the constructor.
 */
public class PowerPlantReactor {
    private String mReactorName;
    private String mType;
    private String mStatus;

    public PowerPlantReactor(String reactorName, String type, String status) {
        mReactorName = reactorName;
        mType = type;
        mStatus = status;
    }
}
