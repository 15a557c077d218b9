package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import edu.columbia.ciesin.hazpop.model.PowerPlant;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {

    @Test
    public void baseMapMenuChecksTheCurrentTypeAndSetsTheChosenOne() {
        AppDriver app = AppDriver.startAccepted();
        MenuItem satellite = app.chooseMenuItem(R.id.btnBaseLayerSwitcher, R.id.BaseLayerSatellite);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, app.map.getMapType());
        app.chooseMenuItem(R.id.btnBaseLayerSwitcher, R.id.BaseLayerHybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, app.map.getMapType());
    }

    @Test
    public void powerPlantsShowOneMarkerPerPlantAndToggle() {
        AppDriver app = AppDriver.startAccepted();
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        List<Marker> plants = app.markersTagged(PowerPlant.class);
        assertEquals(10, plants.size());
        app.chooseMenuItem(R.id.btnDataLayerSwitcher, R.id.dataLayerPlants);
        assertFalse(plants.get(0).isVisible());
    }
}
