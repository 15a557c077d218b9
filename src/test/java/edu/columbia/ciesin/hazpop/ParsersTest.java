/*
 * Checks the power plant and dam GeoJSON parsers on small inputs built by geojson: grouping of
 * consecutive reactor features, defaults for missing, empty, blank or invalid values, where
 * parsing stops, and how a dam joins its location text. Coordinates are given as longitude,
 * latitude, as GeoJSON orders them.
 */
package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import edu.columbia.ciesin.hazpop.model.Dam;
import edu.columbia.ciesin.hazpop.model.PowerPlant;
import edu.columbia.ciesin.hazpop.util.DamParser;
import edu.columbia.ciesin.hazpop.util.PowerPlantParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void plantsMergeConsecutiveFeaturesOfOneNameAndDefaultMissingValues() {
        // Features in order A, A, B, C, A, an A without Reactor, then D.
        List<PowerPlant> plants = PowerPlantParser.parsePowerPlants(context, geojson(
                "[1,2]", "'Plant':'A','Region':'R','Country':'C','Totalpower':900,'Reactor':'A1','Type':'T','Status':'S'",
                "[5,6]", "'Plant':'A','Totalpower':1,'Reactor':'A2','Type':'T','Status':'S'",
                "[3,4]", "'Plant':'B','Region':'','Reactor':'B1','Type':'T','Status':'S'",
                "[3,4]", "'Plant':'C','Country':'','Totalpower':'lots','Reactor':'C1','Type':'T','Status':'S'",
                "[1,2]", "'Plant':'A','Totalpower':-5,'Reactor':'A3','Type':'T','Status':'S'",
                "[1,2]", "'Plant':'A','Type':'T','Status':'S'",
                "[7,8]", "'Plant':'D','Reactor':'D1','Type':'T','Status':'S'"));
        List<String> seen = new ArrayList<>();
        for (PowerPlant p : plants) {
            seen.add(String.join(" ", p.getPlantName(), "" + p.getNbrReactors(), p.getRegion(), p.getCountry(),
                    "" + p.getTotalPower(), p.getLatLng().latitude + "," + p.getLatLng().longitude));
        }
        // The first two A features merge into one plant with 2 reactors, keeping the first
        // feature's region, country and power 900. B and C each give one plant with defaults, and
        // 'lots' becomes power 0. The later A starts a new plant whose -5 becomes 0. The feature
        // without Reactor ends parsing, so D never appears. Coordinates [1,2] become latitude 2.0,
        // longitude 1.0.
        assertEquals(List.of("A 2 R C 900 2.0,1.0", "B 1 Unknown Unknown 0 4.0,3.0",
                "C 1 Unknown Unknown 0 4.0,3.0", "A 1 Unknown Unknown 0 2.0,1.0"), seen);
    }

    @Test
    public void damsDefaultOptionalFieldsAndStopAtAFeatureWithoutName() {
        // Features in order Full, Bare, Empty, Odd, one without DAM_NAME, then Lost.
        List<Dam> dams = DamParser.parseDams(context, geojson(
                "[1,2]", "'DAM_NAME':'Full','ADMIN_UNIT':'A','COUNTRY':'C','RIVER':'R','MAIN_USE':'U','DEPTH_M':9,'YEAR':1990",
                "[3,4]", "'DAM_NAME':'Bare'",
                "[5,6]", "'DAM_NAME':'Empty','ADMIN_UNIT':'','COUNTRY':'','RIVER':'','MAIN_USE':'','DEPTH_M':-3,'YEAR':'old'",
                "[7,8]", "'DAM_NAME':'Odd','DEPTH_M':'deep','YEAR':-1",
                "[9,9]", "'RIVER':'X'",
                "[9,9]", "'DAM_NAME':'Lost'"));
        List<String> seen = new ArrayList<>();
        for (Dam d : dams) {
            seen.add(String.join(" ", d.getDamName(), d.getAdminUnit(), d.getCountry(), d.getRiver(), d.getMainUse(),
                    "" + d.getDepthInMeters(), "" + d.getYear(), d.getLatLng().latitude + "," + d.getLatLng().longitude));
        }
        // Empty text becomes "Unknown", and negative or non-numeric depth and year become 0.
        // Parsing stops at the feature without DAM_NAME, so Lost is dropped.
        assertEquals(List.of("Full A C R U 9 1990 2.0,1.0", "Bare Unknown Unknown Unknown Unknown 0 0 4.0,3.0",
                "Empty Unknown Unknown Unknown Unknown 0 0 6.0,5.0", "Odd Unknown Unknown Unknown Unknown 0 0 8.0,7.0"), seen);
        // Input that is not GeoJSON gives an empty list rather than an exception.
        assertTrue(DamParser.parseDams(context, "not geojson").isEmpty());
    }

    @Test
    public void whitespaceOnlyTextCountsAsUnknown() {
        List<PowerPlant> plants = PowerPlantParser.parsePowerPlants(context, geojson(
                "[1,2]", "'Plant':'A','Region':'  ','Country':' ','Reactor':'A1','Type':'T','Status':'S'"));
        // The blank admin unit counts as unknown, so the location keeps only the country.
        List<Dam> dams = DamParser.parseDams(context, geojson("[1,2]", "'DAM_NAME':'D','ADMIN_UNIT':' ','COUNTRY':'C'"));
        assertEquals("Unknown Unknown", plants.get(0).getRegion() + " " + plants.get(0).getCountry());
        assertEquals("C", dams.get(0).getLocation(context));
    }

    @Test
    public void damLocationJoinsTheKnownPartsIgnoringCase() {
        assertEquals("A, C", location("A", "C"));
        // "unknown" in any case counts as missing, and known parts are joined with ", ".
        assertEquals("C", location("unknown", "C"));
        assertEquals("A", location("A", "UNKNOWN"));
        // With both parts unknown the location falls back to a fixed text.
        assertEquals("Location Unknown", location("Unknown", "uNKNOWN"));
    }

    private String location(String adminUnit, String country) {
        Dam dam = new Dam(new LatLng(0, 0), "D");
        dam.setAdminUnit(adminUnit);
        dam.setCountry(country);
        return dam.getLocation(context);
    }

    /** GeoJSON features from (coordinates, properties) pairs; ' stands for ". */
    private static String geojson(String... pairs) {
        StringBuilder features = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // A comma goes before every feature but the first.
            features.append(i > 0 ? "," : "").append("{'geometry':{'coordinates':")
                    .append(pairs[i]).append("},'properties':{").append(pairs[i + 1]).append("}}");
        }
        return "{'features':[" + features + "]}";
    }
}
