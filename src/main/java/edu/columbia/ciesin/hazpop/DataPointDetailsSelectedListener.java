package edu.columbia.ciesin.hazpop;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.Earthquake;
import edu.columbia.ciesin.hazpop.model.PowerPlant;
import edu.columbia.ciesin.hazpop.model.Volcano;

/**
 * Interface for listeners waiting to be notified upon displaying information pertaining to hazard
 * event or to a power plant.
 */
public interface DataPointDetailsSelectedListener {

    /**
     * Notifies listener when an earthquake event has been selected.
     * @param earthquake The selected {@link Earthquake} event.
     */
    void onEarthquakeSelected(Earthquake earthquake);

    /**
     * Notifies listener when a volcano eruption has been selected.
     * @param volcano The selected {@link Volcano} event.
     */
    void onVolcanoSelected(Volcano volcano);

    /**
     * Notifies listener when a power plant has been selected.
     * @param powerPlant The selected {@link PowerPlant} plant.
     */
    void onPowerPlantSelected(PowerPlant powerPlant);

    /**
     * Notifies listener when a dam has been selected.
     * @param dam The selected {@link Dam} dam.
     */
    void onDamSelected(Dam dam);
}
