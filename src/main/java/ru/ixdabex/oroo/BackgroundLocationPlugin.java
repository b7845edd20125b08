/*
 * Exposes the background location service to the web layer as a Capacitor plugin. start asks for
 * background location permission on Android 10 and later, checks the session options and starts
 * BackgroundLocationService with them as intent extras. stop clears the persistent flag and stops
 * the service, and status reports the service's static state along with that flag. The service
 * reads the same preferences file, and it pushes each location fix back through the static
 * activePlugin so publishLocation can emit "locationChanged" events to JavaScript listeners.
 */
package ru.ixdabex.oroo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The "background" alias maps to ACCESS_BACKGROUND_LOCATION, so getPermissionState and
 * requestPermissionForAlias can refer to that permission by the alias.
 */
@CapacitorPlugin(
    name = "BackgroundLocation",
    permissions = {
        @Permission(
            alias = "background",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        )
    }
)
public class BackgroundLocationPlugin extends Plugin {
    // The preferences file and key are shared with BackgroundLocationService, which also writes
    // false under this key when its notification stop action is used.
    static final String PREFS = "oroo_location";
    static final String PREF_PERSISTENT = "persistent_enabled";
    // Holds the most recently loaded plugin so the service's static callback can reach it;
    // volatile makes a write on one thread visible to the others.
    private static volatile BackgroundLocationPlugin activePlugin;

    @Override
    public void load() {
        activePlugin = this;
    }

    @Override
    protected void handleOnDestroy() {
        // The field is cleared only if it still points to this instance, so destroying an older
        // instance cannot clear a newer one.
        if (activePlugin == this) activePlugin = null;
        super.handleOnDestroy();
    }

    static void publishLocation(Location location) {
        // The local copy means the null check and the notify call use the same instance even if
        // the field is cleared in between.
        BackgroundLocationPlugin plugin = activePlugin;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());
        data.put("accuracy", location.getAccuracy());
        data.put("timestamp", location.getTime());
        plugin.notifyListeners("locationChanged", data);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Background location is a separate permission only from Android 10 (Q), so earlier
        // versions go straight to startNow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && getPermissionState("background") != PermissionState.GRANTED) {
            // The call continues in backgroundPermissionCallback once the user answers.
            requestPermissionForAlias("background", call, "backgroundPermissionCallback");
            return;
        }
        startNow(call);
    }

    @PermissionCallback
    private void backgroundPermissionCallback(PluginCall call) {
        // If the permission is still denied, the app details settings page is opened. A failure to
        // open it is ignored, and the call is rejected either way.
        if (getPermissionState("background") != PermissionState.GRANTED) {
            try {
                Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                getActivity().startActivity(intent);
            } catch (RuntimeException ignored) {}
            call.reject(
                "Для постоянной геолокации разрешите ОРОО доступ к местоположению «Всегда» в настройках Android, затем повторите включение."
            );
            return;
        }
        startNow(call);
    }

    private void startNow(PluginCall call) {
        // Reads the options under the same keys the service uses as intent extras. The defaults
        // fail validation for apiBase and the token, while eventId 0 means tracking that is not
        // tied to an event.
        String apiBase = call.getString(BackgroundLocationService.EXTRA_API_BASE, "");
        String token = call.getString(BackgroundLocationService.EXTRA_SESSION_TOKEN, "");
        int eventId = call.getInt(BackgroundLocationService.EXTRA_EVENT_ID, 0);
        if (!apiBase.startsWith("https://") || token.length() < 20 || eventId < 0) {
            call.reject("Нужно войти в приложение и подключиться к защищённому серверу.");
            return;
        }
        if (!hasLocationPermission()) {
            call.reject("Сначала разрешите доступ к точной геолокации.");
            return;
        }

        Intent intent = new Intent(getContext(), BackgroundLocationService.class);
        intent.putExtra(BackgroundLocationService.EXTRA_API_BASE, apiBase);
        intent.putExtra(BackgroundLocationService.EXTRA_SESSION_TOKEN, token);
        intent.putExtra(BackgroundLocationService.EXTRA_EVENT_ID, eventId);
        try {
            // From Android 8 (O), startForegroundService is used to start the service, and the
            // service then calls startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            // Only eventId 0 marks persistent mode; starts tied to an event leave the flag
            // unchanged.
            if (eventId == 0) {
                getContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_PERSISTENT, true)
                    .apply();
            }
            // Resolves as soon as the start request is made. status reports whether the service
            // actually reached the running state.
            JSObject result = new JSObject();
            result.put("active", true);
            result.put("eventId", eventId);
            call.resolve(result);
        } catch (RuntimeException error) {
            call.reject("Не удалось включить системную геолокацию. Проверьте разрешения Android.", error);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The flag is cleared before the service is stopped, whether or not the service is
        // running.
        getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_PERSISTENT, false)
            .apply();
        getContext().stopService(new Intent(getContext(), BackgroundLocationService.class));
        JSObject result = new JSObject();
        result.put("active", false);
        result.put("eventId", 0);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("active", BackgroundLocationService.isRunning());
        // getEventId returns 0 whenever the service is not running.
        result.put("eventId", BackgroundLocationService.getEventId());
        result.put(
            "persistentEnabled",
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_PERSISTENT, false)
        );
        call.resolve(result);
    }

    private boolean hasLocationPermission() {
        return (
            getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
            getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        );
    }
}
