/*
 * Robolectric tests of the first start: the license agreement dialog shown over the map view, and
 * what accepting, refusing or backing out of it does to the activity. Each AppDriver builds a
 * fresh activity, and AppDriver.latestDialog gives the newest dialog shown. After a restart, an
 * unchanged result therefore means that no new dialog appeared.
 */
package edu.columbia.ciesin.hazpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsEulaOverMapAndAcceptIsRemembered() {
        AppDriver app = new AppDriver();
        assertEquals("HazPop: Map View", app.activity.getSupportActionBar().getTitle());
        AlertDialog eula = (AlertDialog) AppDriver.latestDialog();
        assertTrue(eula.isShowing());
        assertEquals("End User License Agreement", AppDriver.latestAlert().split(":")[0]);
        String text = ((TextView) eula.findViewById(R.id.txtViewEula)).getText().toString();
        // The agreement text must contain the string 1.0; the whole text is passed as the failure
        // message so a mismatch shows what was shown.
        assertTrue(text, text.contains("1.0"));

        AppDriver.press(eula, Dialog.BUTTON_POSITIVE);
        assertFalse(eula.isShowing());
        app.controller.pause().stop().destroy();

        AppDriver again = new AppDriver();
        // Acceptance is remembered: the second start showed no new agreement, so the newest dialog
        // is still the one accepted before.
        assertTrue(AppDriver.latestDialog() == eula);
        assertFalse(again.activity.isFinishing());
    }

    @Test
    public void refuseOrBackFinishesTheActivity() {
        AppDriver app = new AppDriver();
        AppDriver.press(AppDriver.latestDialog(), Dialog.BUTTON_NEGATIVE);
        assertTrue(app.activity.isFinishing());

        app = new AppDriver();
        // The back press is checked only after the driver idles, so the activity has finished by
        // the time of the check.
        AppDriver.latestDialog().onBackPressed();
        AppDriver.idle();
        assertTrue(app.activity.isFinishing());
    }
}
