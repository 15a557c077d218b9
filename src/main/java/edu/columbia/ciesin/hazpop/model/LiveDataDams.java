package edu.columbia.ciesin.hazpop.model;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import edu.columbia.ciesin.hazpop.R;
import edu.columbia.ciesin.hazpop.util.DamParser;
import edu.columbia.ciesin.hazpop.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The value stays null until the background parse posts its result. Observers see nothing before
 * then.
 */
public class LiveDataDams extends LiveData<List<Dam>> {
    private static final String LOG_PREFIX = "HP: LiveDataDams";

    // start executing the expensive I/O and parse asynchronously
    public LiveDataDams(final Context context) {
        loadDams(context);
    }

    /**
     * Starts one new thread per instance. A missing or empty resource posts an empty list rather
     * than null. postValue hands the list to the main thread.
     */
    private void loadDams(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Dam> listDams = new ArrayList<>();
                String jsonData = FileUtil.getRawFileAsString(R.raw.grand_v1_dams_rev01);
                if ((jsonData != null) && !jsonData.isEmpty()) {
                    listDams = DamParser.parseDams(context, jsonData);
                }
                // Post the value from the worker thread so we don't block the UI thread!
                postValue(listDams);
            }
        });
        thread.start();
    }
}
