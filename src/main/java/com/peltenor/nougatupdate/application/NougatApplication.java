package com.peltenor.nougatupdate.application;

import android.app.Application;

/**
 * Keeps the running application instance so that code without a Context of its own (caches,
 * utilities, background tasks) can reach one.
 */
public class NougatApplication extends Application {
    private static NougatApplication sApplication = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    /**
     * Returns null until the application's onCreate has run.
     */
    public static NougatApplication getApplication() {
        return sApplication;
    }
}
