/*
 * Drives the app for the tests the way Android and JavaScript would. Building a harness starts
 * ApiStub with TOKEN, launches MainActivity so the plugin is loaded, and grants all three location
 * permissions. call goes through BridgeActivity.callPlugin and returns the PluginCall to inspect;
 * start fills the three options the plugin reads. Starting the plugin only queues an intent:
 * runStartedService builds the service from it, and service stays null before that and after
 * destroyService. Time is the main looper's Robolectric clock, moved by idleFor and deliverFix,
 * while waitFor polls real time for the service's network thread.
 */
package ru.ixdabex.oroo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import ru.ixdabex.oroo.api.ApiStub;

/** The hosts' part: the launched app, the API stand-in, the started service and the fixes. */
final class AppHarness implements AutoCloseable {
    static final String TOKEN = "session-token-012345";

    final Application app = RuntimeEnvironment.getApplication();
    final ApiStub api = new ApiStub(TOKEN);
    /**
     * setup runs create, start and resume, so MainActivity.onResume has already marked the app
     * visible before any test step.
     */
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    final NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ServiceController<BackgroundLocationService> service;

    /** Launches MainActivity and, as the user would, grants the location permissions. */
    AppHarness() throws Exception {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        );
    }

    /** JavaScript's call BackgroundLocation.method(options). */
    PluginCall call(String method, JSObject options) {
        return activity.get().callPlugin("BackgroundLocation", method, options);
    }

    PluginCall start(String apiBase, String token, int eventId) throws Exception {
        JSObject options = new JSObject();
        options.put("apiBase", apiBase);
        options.put("sessionToken", token);
        options.put("eventId", eventId);
        return call("start", options);
    }

    PluginCall start(int eventId) throws Exception {
        return start(api.apiBase(), TOKEN, eventId);
    }

    PluginCall addListener(String eventName) throws Exception {
        JSObject options = new JSObject();
        options.put("eventName", eventName);
        return call("addListener", options);
    }

    /** As Android would: creates the service the plugin asked for and hands it the intent. */
    BackgroundLocationService runStartedService() {
        // getNextStartedService removes the queued intent; when the plugin started nothing it
        // gives null and the service is built with no intent.
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; later starts on the same controller pass higher ids, as
        // restartService does with 2.
        service = Robolectric.buildService(BackgroundLocationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** A fix taken ageMillis ago. */
    static Location fix(String provider, double latitude, double longitude, float accuracy, long ageMillis) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - ageMillis);
        // Elapsed realtime is always now; only the wall-clock time carries ageMillis, e.g. an age
        // of 90 000 puts getTime 90 s in the past.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * A minute on, a GPS fix delivered by the system's LocationManager, which honours the 60 s
     * interval the service asks for.
     */
    Location deliverFix(double latitude, double longitude, float accuracy, long ageMillis) {
        // 61 s puts each delivery strictly past the 60 s interval since the previous one, and
        // idling also runs any poll or task that falls due in that minute.
        idleFor(61);
        Location fix = fix(LocationManager.GPS_PROVIDER, latitude, longitude, accuracy, ageMillis);
        locations().simulateLocation(fix);
        // Listener callbacks are posted to the main looper, so idling it runs them before the
        // caller reads listeners or counts.
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Runs the main looper's clock on, e.g. to the service's alert poll. */
    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for what the service's network thread does. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Real time rather than the looper clock: the network work runs on another thread, so this
        // checks every 20 ms and fails with AssertionError after 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Starts the service again with its intent, with no fresh cached fix for it to deliver. */
    void restartService() {
        // The cached GPS fix is ten minutes old, past the two-minute limit the tests expect, so
        // the restarted service delivers nothing at once.
        locations().setLastKnownLocation(
            LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 0, 0, 10f, 10 * 60_000));
        // The same controller and instance get onStartCommand again with the intent the service
        // was built with.
        service.startCommand(0, 2);
    }

    void destroyService() {
        service.destroy();
        service = null;
    }

    @Override
    public void close() {
        // destroyService may already have run and nulled service, so the check keeps close from
        // destroying twice.
        if (service != null) destroyService();
        activity.destroy();
        api.close();
    }
}
