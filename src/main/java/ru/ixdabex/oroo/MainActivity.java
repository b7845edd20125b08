/*
 * Registers BackgroundLocationPlugin before super.onCreate, because BridgeActivity creates the
 * registered plugins there, and sets BackgroundLocationService's visibility flag on resume and
 * clears it on pause, so it is false whenever the activity is not in the foreground.
 */
package ru.ixdabex.oroo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: registers the plugin and tells the service whether the app is on screen. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        BackgroundLocationService.setAppVisible(true);
    }

    @Override
    public void onPause() {
        BackgroundLocationService.setAppVisible(false);
        super.onPause();
    }
}
