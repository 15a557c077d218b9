/*
 * The start. Stands in for the Android device that hosts the app: it runs the replacement server,
 * points the app at it (the hazpop.server setting), creates HazPopActivity under Robolectric
 * through the manifest's HazpopApplication, and prints what the first screen shows.
 */
package replacement;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import edu.columbia.ciesin.hazpop.HazPopActivity;
import edu.columbia.ciesin.hazpop.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

public class Start {

    public static void main(String[] args) {
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty("hazpop.server", server.getUrl());

        Result result = new JUnitCore().run(FirstScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }

        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app only inside a JUnit runner, so the first screen is shown from one. */
    @RunWith(RobolectricTestRunner.class)
    public static class FirstScreen {

        @Test
        public void show() {
            HazPopActivity activity = Robolectric.buildActivity(HazPopActivity.class).setup().get();
            System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());

            // Robolectric starts each run with fresh preferences, so the first start's EULA shows.
            Dialog eula = ShadowDialog.getLatestDialog();
            TextView title = eula.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView text = eula.findViewById(R.id.txtViewEula);
            System.out.println("Dialog: " + title.getText());
            System.out.println(text.getText());
            System.out.println("[" + ((AlertDialog) eula).getButton(Dialog.BUTTON_POSITIVE).getText() + "] ["
                    + ((AlertDialog) eula).getButton(Dialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
