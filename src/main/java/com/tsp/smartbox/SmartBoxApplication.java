package com.tsp.smartbox;

import android.app.Application;

/**
 * The app's Application. MainActivity keeps the USB connection state here while an accessory is open.
 */
public class SmartBoxApplication extends Application {

    private boolean smartBoxConnected = false;

    public boolean isSmartBoxConnected() {
        return smartBoxConnected;
    }

    public void setSmartBoxConnected(boolean connected) {
        smartBoxConnected = connected;
    }
}
