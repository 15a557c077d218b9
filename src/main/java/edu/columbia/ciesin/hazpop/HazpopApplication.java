/*
 * Runs once per process before any activity, storing the application context and the version name
 * in static fields for the static getters. In onCreate it compares the version code stored in
 * private preferences with the installed one to set the two launch flags, then stores the current
 * code for the next start. It also observes the process lifecycle and records whether the app is
 * in the foreground from ON_START and ON_STOP.
 */
package edu.columbia.ciesin.hazpop;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.squareup.leakcanary.RefWatcher;

/**
 * Application class ensuring that a single method is instanced to hadle all app initialization.
 * Must be set in the manifest.
 */
public class HazpopApplication extends Application implements LifecycleObserver {

    private static final String LOG_PREFIX = "HP: HazpopApplication";

    /**
     * Null until onCreate runs, so getAppContext must not be used earlier.
     */
    private static Context context;

    /**
     * Remains empty if the package lookup fails.
     */
    private static String mVersionName = "";

    private static final String PREFS_NAME = "HazPopPrivateSettingsFile";
    private static final String PREFS_KEY_VERSION = "versionPreviouslyLaunched";
    /**
     * Both flags are computed in onCreate from the stored version code.
     */
    private boolean mHasAppBeenLaunchedPreviously = false;
    private boolean mHasAppVersionBeenLaunchedPreviously = false;
    /**
     * Set true on ON_START and false on ON_STOP.
     */
    private Boolean mIsAppInForeground = false;

    private RefWatcher refWatcher;

    /**
     * Gets the memory leak detector.
     */
    public static RefWatcher getRefWatcher(Context context) {
        HazpopApplication application = (HazpopApplication) context.getApplicationContext();
        if (application instanceof HazpopApplication) {
            return application.refWatcher;
        }
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        context = getApplicationContext();

        // Observe the process lifecycle.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        int versionCode = 0;
        try {
            // On failure mVersionName stays the empty string and versionCode 0.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Get last versionCode used.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks that no code was ever stored. For example, stored 3 and installed 4 sets only
        // the first flag, while stored 4 and installed 4 sets both.
        int lastVersionCode = preferences.getInt(PREFS_KEY_VERSION, -1);
        if (lastVersionCode < 0) {
            // First time app is launched: lastVersionCode is unassigned.
            mHasAppBeenLaunchedPreviously = false;
            mHasAppVersionBeenLaunchedPreviously = false;
        } else {
            // Previous app version.
            mHasAppBeenLaunchedPreviously = true;
            // Set only when the stored code is this version's own.
            if (versionCode == lastVersionCode) {
                mHasAppVersionBeenLaunchedPreviously = true;
            }
        }

        // apply() writes in the background; this launch's flags are already computed from the
        // previous value.
        preferences.edit().putInt(PREFS_KEY_VERSION, versionCode).apply();
    }

    public static Context getAppContext() {
        return HazpopApplication.context;
    }

    /**
     * Returns the name read in onCreate.
     */
    public static String geVersionName() {
        return mVersionName;
    }

    public boolean hasAppBeenLaunchedPreviously() {
        return mHasAppBeenLaunchedPreviously;
    }

    public boolean hasAppVersionBeenLaunchedPreviously() {
        return mHasAppVersionBeenLaunchedPreviously;
    }

    // Codes below are using the android.arch.lifecycle library.

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onAppCreate() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Sent when the first activity of the process starts.
        mIsAppInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        mIsAppInForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {

    }

    @Override
    protected void finalize() {

    }
}
