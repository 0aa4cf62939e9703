package com.tsp.smartbox;

import android.app.Application;

import com.squareup.picasso.PicassoProvider;

/**
 * The app's Application. MainActivity keeps the USB connection state here while an accessory is open.
 */
public class SmartBoxApplication extends Application {

    private boolean smartBoxConnected = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Picasso.get() takes its context from Picasso's ContentProvider, which a merged manifest would start;
        // this build has no manifest merger, so it is started here.
        new PicassoProvider().attachInfo(this, null);
    }

    public boolean isSmartBoxConnected() {
        return smartBoxConnected;
    }

    public void setSmartBoxConnected(boolean connected) {
        smartBoxConnected = connected;
    }
}
