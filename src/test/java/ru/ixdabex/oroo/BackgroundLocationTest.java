/*
 * Checks BackgroundLocationPlugin and BackgroundLocationService through a fresh AppHarness per
 * test, so permissions, ApiStub, its logged requests and the activity never carry over. Each test
 * drives the plugin as JavaScript would, builds the service from the queued intent, moves the
 * looper clock for fixes and polls, then checks what reached ApiStub, the listeners, the
 * notifications and status. Uploads and polls run off the main thread, so ApiStub's log is read
 * only after awaitRequest's wait; listener events are checked right after the looper idles and
 * need no wait.
 */
package ru.ixdabex.oroo;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdabex.oroo.AppHarness.TOKEN;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

import ru.ixdabex.oroo.api.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {
    private AppHarness host;

    @Before
    public void launchApp() throws Exception {
        host = new AppHarness();
    }

    @After
    public void closeApp() {
        host.close();
    }

    // The stand-in keeps only requests that carried "Bearer " + TOKEN.
    private ApiStub.Request awaitRequest(int count) throws Exception {
        // count is 1-based: awaitRequest(2) waits for two logged requests and returns the second,
        // so any extra earlier request shifts which one is returned.
        AppHarness.waitFor(() -> host.api.requests().size() >= count);
        return host.api.requests().get(count - 1);
    }

    private double uploadedLatitude(int count) throws Exception {
        return new JSONObject(awaitRequest(count).body).getDouble("latitude");
    }

    private JSObject status() {
        // status must resolve before call returns, or get(0) fails.
        return host.call("status", new JSObject()).getResolved().get(0);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void persistentStartUploadsFreshFixesToTheUserLocation() throws Exception {
        // The exact string pins both the fields and their order: start resolves with only active
        // and eventId, no persistentEnabled.
        assertEquals("{\"active\":true,\"eventId\":0}", host.start(0).getResolved().get(0).toString());
        BackgroundLocationService service = host.runStartedService();
        assertTrue(status().getBoolean("persistentEnabled"));
        assertEquals("ОРОО · системная геолокация", title(shadowOf(service).getLastForegroundNotification()));
        // Event 0 is the persistent mode: persistentEnabled is set, the ongoing notification names
        // system geolocation, and no wake lock is taken.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        Location fix = host.deliverFix(55.75, 37.61, 15f, 0);
        ApiStub.Request upload = awaitRequest(1);
        assertEquals("POST /api/location", upload.method + " " + upload.path);
        JSONObject body = new JSONObject(upload.body);
        assertEquals(55.75, body.getDouble("latitude"), 0);
        assertEquals(37.61, body.getDouble("longitude"), 0);
        assertEquals(15, body.getDouble("accuracy_m"), 0);
        // captured_at is in seconds with the fraction kept: a fix time of 12 345 ms must arrive as
        // 12.345, compared with no tolerance.
        assertEquals(fix.getTime() / 1000.0, body.getDouble("captured_at"), 0);
    }

    @Test
    public void sosStartTracksTheEventUnderAWakeLock() throws Exception {
        // A positive event id is an SOS start: eventId echoes back, persistentEnabled stays false
        // and the service takes a held wake lock.
        assertEquals(1, host.start(1).getResolved().get(0).getInt("eventId"));
        BackgroundLocationService service = host.runStartedService();
        assertFalse(status().getBoolean("persistentEnabled"));
        assertEquals("ОРОО · активный SOS №1", title(shadowOf(service).getLastForegroundNotification()));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        host.deliverFix(55.75, 37.61, 15f, 0);
        // SOS uploads go to the event's own path instead of /api/location.
        assertEquals("/api/events/1/location", awaitRequest(1).path);
        host.destroyService();
        // The test keeps the same WakeLock object, so this shows destroying the service released
        // it.
        assertFalse(lock.isHeld());
    }

    /** The user's answer, delivered to the activity the way Android delivers it. */
    private void answerPermissionRequest(int result) {
        ShadowActivity activity = shadowOf(host.activity.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Plugin.handlePermissionResult passes no grant results to the callback, so the grant is
        // made in the app first for the callback's own permission check to see it.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Dispatched as Activity's own permission result, so it reaches onRequestPermissionsResult
        // and from there each plugin's handlePermissionResult.
        activity.internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void startAsksForBackgroundLocationFirst() throws Exception {
        // Fine and coarse stay granted from the harness, so the only permission start may ask for
        // is background location.
        shadowOf(host.app).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        PluginCall denied = host.start(0);
        assertArrayEquals(
            new String[] {ACCESS_BACKGROUND_LOCATION},
            shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions
        );
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // After a denial the call is rejected, the app's details page in system settings is opened
        // for this package, and no service is started.
        assertTrue(denied.getRejection().startsWith("Для постоянной геолокации разрешите"));
        Intent settings = shadowOf(host.activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.ixdabex.oroo", settings.getDataString());
        assertNull(shadowOf(host.app).getNextStartedService());

        // Answered with a grant, the same request path resolves and queues the service intent.
        PluginCall granted = host.start(0);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(granted.getResolved().get(0).getBoolean("active"));
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void stopClearsThePersistentFlagAndStopsTheService() throws Exception {
        host.start(0);
        host.runStartedService();
        // stop resolves with active false and eventId 0, clears the persistent flag, and asks
        // Android to stop the service instead of destroying it directly.
        assertEquals("{\"active\":false,\"eventId\":0}", host.call("stop", new JSObject()).getResolved().get(0).toString());
        assertFalse(status().getBoolean("persistentEnabled"));
        assertEquals(
            BackgroundLocationService.class.getName(),
            shadowOf(host.app).getNextStoppedService().getComponent().getClassName()
        );
    }

    @Test
    public void statusReportsTheTrackedEventUntilTheServiceIsDestroyed() throws Exception {
        host.start(7);
        host.runStartedService();
        // status adds persistentEnabled to start's two fields; after the service is destroyed it
        // falls back to inactive and event 0, so it follows the service's lifetime rather than the
        // last start call.
        assertEquals("{\"active\":true,\"eventId\":7,\"persistentEnabled\":false}", status().toString());
        host.destroyService();
        assertEquals("{\"active\":false,\"eventId\":0,\"persistentEnabled\":false}", status().toString());
    }

    @Test
    public void locationChangedListenersGetEachFix() throws Exception {
        PluginCall listener = host.addListener("locationChanged");
        host.start(0);
        host.runStartedService();
        Location fix = host.deliverFix(55.75, 37.61, 15f, 0);
        // One fix gives exactly one event; its timestamp is the fix time in milliseconds, unlike
        // the upload's seconds.
        assertEquals(1, listener.getResolved().size());
        JSObject event = listener.getResolved().get(0);
        assertEquals(55.75, event.getDouble("latitude"), 0);
        assertEquals(37.61, event.getDouble("longitude"), 0);
        assertEquals(15, event.getDouble("accuracy"), 0);
        assertEquals(fix.getTime(), event.getLong("timestamp"));
    }

    @Test
    public void helpAlertsAreShownWhileTheAppIsHidden() throws Exception {
        host.start(0);
        host.runStartedService();
        host.activity.pause();
        // Three alerts come back in one poll response; the first has notification_id 0 and the
        // second has event_id 0.
        host.api.queueAlert(0, 5, "Тверь", "Олег");
        host.api.queueAlert(6, 0, "Тверь", "Олег");
        host.api.queueAlert(1_234_567, 9, "Казань", "Ирина");
        AppHarness.idleFor(5);
        // The alert with notification_id 1_234_567 is looked up under 434_567, so the shown id is
        // derived from it rather than taken as is; the wait covers the poll's round trip.
        AppHarness.waitFor(() -> shadowOf(host.notifications).getNotification(434_567) != null);
        Notification alert = shadowOf(host.notifications).getNotification(434_567);
        assertEquals("Сигнал помощи · Казань", title(alert));
        // Tapping the alert must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        // The ongoing notification and the one alert: the items without positive ids came first.
        assertEquals(2, shadowOf(host.notifications).size());
        // No fix was delivered, so the first logged request is the poll itself.
        assertEquals("/api/events/notifications", host.api.requests().get(0).path);
    }

    @Test
    public void theOngoingNotificationsStopActionEndsTracking() throws Exception {
        host.start(0);
        BackgroundLocationService service = host.runStartedService();
        // Sending the off action's PendingIntent only queues a start of the service; the test then
        // replays that intent with startCommand, as Android would.
        Notification.Action off = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Выключить", off.title.toString());
        off.actionIntent.send();
        host.service.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        // Handling that intent stops the service from inside and clears the persistent flag.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(status().getBoolean("persistentEnabled"));
    }

    @Test
    public void startRejectsBadOptionsAndMissingLocationPermission() throws Exception {
        String signIn = "Нужно войти в приложение и подключиться к защищённому серверу.";
        // Three bad starts get the same sign-in rejection: an http base instead of https, the
        // token with its first character dropped, and a negative event id.
        assertEquals(signIn, host.start(host.api.apiBase().replace("https:", "http:"), TOKEN, 0).getRejection());
        assertEquals(signIn, host.start(host.api.apiBase(), TOKEN.substring(1), 0).getRejection());
        assertEquals(signIn, host.start(-1).getRejection());
        shadowOf(host.app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With neither fine nor coarse location granted, start is rejected before any service is
        // started.
        assertEquals("Сначала разрешите доступ к точной геолокации.", host.start(0).getRejection());
        assertNull(shadowOf(host.app).getNextStartedService());

        // Coarse location alone is enough.
        shadowOf(host.app).grantPermissions(ACCESS_COARSE_LOCATION);
        assertTrue(host.start(0).getResolved().get(0).getBoolean("active"));
    }

    @Test
    public void onlyFreshAccurateFixesAreUploadedAtMostOncePerMinute() throws Exception {
        PluginCall listener = host.addListener("locationChanged");
        host.start(0);
        host.runStartedService();
        // Fixes 1 (accuracy 0) and 2 (NaN accuracy) reach neither listeners nor the server; 3 (251
        // m) and 4 (two minutes and one second old) reach listeners but are not uploaded; 5 is the
        // first upload.
        host.deliverFix(1, 1, 0f, 0);
        host.deliverFix(2, 2, Float.NaN, 0);
        host.deliverFix(3, 3, 251f, 0);
        host.deliverFix(4, 4, 10f, 2 * 60_000 + 1_000);
        host.deliverFix(5, 5, 10f, 0);
        assertEquals(5, uploadedLatitude(1), 0);
        host.deliverFix(6, 6, 10f, 0);
        // A restart lets the next fix upload at once; one queued before it would have come first.
        host.restartService();
        host.deliverFix(7, 7, 10f, 0);
        // The second request is fix 7 and the total stays 2, so fix 6 was published but never
        // reached ApiStub.
        assertEquals(7, uploadedLatitude(2), 0);
        assertEquals(2, host.api.requests().size());

        List<Double> published = new ArrayList<>();
        for (JSObject event : listener.getResolved()) published.add(event.getDouble("latitude"));
        // Listeners get every fix with a usable accuracy, stale or coarse ones included.
        assertEquals(List.of(3.0, 4.0, 5.0, 6.0, 7.0), published);
    }

    @Test
    public void aCachedFixIsDeliveredAtStartOnlyWhileUnderTwoMinutesOld() throws Exception {
        PluginCall listener = host.addListener("locationChanged");
        // A three-minute-old cached GPS fix is ignored at start, so no event is published.
        host.locations().setLastKnownLocation(
            LocationManager.GPS_PROVIDER, AppHarness.fix(LocationManager.GPS_PROVIDER, 1, 1, 10f, 3 * 60_000));
        host.start(0);
        host.runStartedService();
        assertTrue(listener.getResolved().isEmpty());

        // The GPS cache is still three minutes old, so the 90 s old network-provider fix is the
        // one the restart delivers to listeners and uploads, with no live fix needed.
        host.locations().setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER, AppHarness.fix(LocationManager.NETWORK_PROVIDER, 2, 2, 10f, 90_000));
        host.service.startCommand(0, 2);
        assertEquals(2, listener.getResolved().get(0).getDouble("latitude"), 0);
        assertEquals(2, uploadedLatitude(1), 0);
    }

    @Test
    public void noAlertPollWhileTheAppIsVisibleOrAlertMonitorServiceRuns() throws Exception {
        host.start(0);
        host.runStartedService();
        // Each fix comes a minute on, past the poll's first 5 s and its 30 s repeat; a poll queued
        // before the upload would reach the stand-in first.
        host.deliverFix(1, 1, 10f, 0);
        awaitRequest(1);

        host.activity.pause();
        // create alone runs onCreate, which sets AlertMonitorService's running flag; the monitor
        // is never started.
        ServiceController<AlertMonitorService> monitor = Robolectric.buildService(AlertMonitorService.class).create();
        // The app is now hidden but the monitor is alive, so the minute up to fix 2 must bring an
        // upload and no poll.
        host.restartService();
        host.deliverFix(2, 2, 10f, 0);
        awaitRequest(2);

        monitor.destroy();
        // With the monitor gone and the app still hidden, 30 s reaches a poll, so the third
        // request is the poll.
        AppHarness.idleFor(30);
        awaitRequest(3);
        List<String> paths = new ArrayList<>();
        for (ApiStub.Request request : host.api.requests()) paths.add(request.path);
        assertEquals(List.of("/api/location", "/api/location", "/api/events/notifications"), paths);
    }

    @Test
    public void theServiceStopsItselfWithoutValidExtras() {
        BackgroundLocationService bare = Robolectric.buildService(BackgroundLocationService.class).create().get();
        // With a null intent the service stops itself at once.
        bare.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(bare).isStoppedBySelf());

        // An http base with a valid token is refused by the service itself, not only by the
        // plugin's check on start.
        Intent insecure = new Intent(host.app, BackgroundLocationService.class)
            .putExtra(BackgroundLocationService.EXTRA_API_BASE, "http://localhost")
            .putExtra(BackgroundLocationService.EXTRA_SESSION_TOKEN, TOKEN);
        BackgroundLocationService invalid =
            Robolectric.buildService(BackgroundLocationService.class, insecure).create().startCommand(0, 1).get();
        assertTrue(shadowOf(invalid).isStoppedBySelf());
        // Neither rejected start leaves the service counted as running.
        assertFalse(BackgroundLocationService.isRunning());
    }
}
