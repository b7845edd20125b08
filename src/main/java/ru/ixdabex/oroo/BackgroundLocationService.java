/*
 * Runs a foreground service that uploads the device's location to the server and, while the app is
 * hidden, polls the server for help-event notifications. onStartCommand checks the intent extras,
 * enters the foreground with an ongoing notification and takes a partial wake lock only for a
 * positive eventId. It then registers the GPS and network providers and schedules a poll every 30
 * seconds on the main looper. Each accepted fix goes to the plugin for JavaScript, and a fresh,
 * accurate fix is uploaded at most once a minute on a single-thread executor that also runs the
 * polls, so HTTP requests run one at a time off the main thread. The static running, appVisible
 * and eventId fields are read by other classes, and onDestroy resets them and releases every
 * resource.
 */
package ru.ixdabex.oroo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundLocationService extends Service implements LocationListener {
    static final String EXTRA_API_BASE = "apiBase";
    static final String EXTRA_SESSION_TOKEN = "sessionToken";
    static final String EXTRA_EVENT_ID = "eventId";

    /**
     * This is the action of the intent behind the ongoing notification's stop button.
     */
    private static final String ACTION_STOP = "ru.ixdabex.oroo.STOP_BACKGROUND_LOCATION";
    private static final String CHANNEL_ID = "oroo_background_location";
    private static final String ALERT_CHANNEL_ID = "oroo_sos_alerts_v2";
    private static final int ONGOING_NOTIFICATION_ID = 7319;

    /**
     * These fields are static so the plugin can read them without binding; volatile makes writes
     * visible across threads.
     */
    private static volatile boolean running = false;
    /**
     * Because it starts as true, polling stays off until setAppVisible(false) is called.
     */
    private static volatile boolean appVisible = true;
    private static volatile int eventId = 0;

    /**
     * Location callbacks are also delivered on the main looper, so lastSentAt is touched only on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, uploads and polls run one after another in the order they were
     * submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Runnable notificationPoll = new Runnable() {
        @Override
        public void run() {
            // Event checks are queued only when the app is hidden, the service is running and
            // AlertMonitorService is not running.
            if (!appVisible && running && !AlertMonitorService.isRunning()) {
                network.execute(BackgroundLocationService.this::pollEvents);
            }
            // The poll reschedules itself every 30 seconds; once running is false the chain ends.
            // The first run comes 5 seconds after a start.
            if (running) handler.postDelayed(this, 30_000);
        }
    };
    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;
    private String apiBase;
    private String sessionToken;
    /**
     * A value of 0 means the next accepted fix is uploaded at once.
     */
    private long lastSentAt = 0;

    static boolean isRunning() {
        return running;
    }

    static boolean isAppVisible() {
        return appVisible;
    }

    static int getEventId() {
        // The eventId field keeps its last value after a stop, so this check hides it when the
        // service is not running.
        return running ? eventId : 0;
    }

    static void setAppVisible(boolean visible) {
        appVisible = visible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        createChannel();
    }

    /**
     * Every start intent passes through here, including repeated ones while the service is
     * running, and each replaces apiBase, the token and eventId.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping from the notification clears the persistent flag, just as the plugin's stop
        // does.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            getSharedPreferences(BackgroundLocationPlugin.PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(BackgroundLocationPlugin.PREF_PERSISTENT, false)
                .apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent carries no credentials, so the service cannot run and stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        apiBase = intent.getStringExtra(EXTRA_API_BASE);
        sessionToken = intent.getStringExtra(EXTRA_SESSION_TOKEN);
        eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
        // These checks repeat the plugin's validation, and an invalid intent stops the service.
        if (apiBase == null || !apiBase.startsWith("https://") ||
            sessionToken == null || sessionToken.length() < 20 || eventId < 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // On Q and later the location foreground service type is declared. If startForeground
        // throws, running stays false and the service stops.
        try {
            Notification notification = ongoingNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    ONGOING_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException error) {
            Log.e("OrooLocation", "Unable to start location foreground service", error);
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        lastSentAt = 0;
        // Any lock from an earlier start is released first, so only a start with a positive
        // eventId holds one. The lock is not reference-counted, so one release frees it; it is
        // acquired with no timeout and held until the next start or onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (eventId > 0) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "oroo:active-sos"
                );
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
        startLocationUpdates();
        // Removing the poll before posting it stops repeated starts from creating parallel poll
        // chains.
        handler.removeCallbacks(notificationPoll);
        handler.postDelayed(notificationPoll, 5_000);
        return START_NOT_STICKY;
    }

    private void startLocationUpdates() {
        // The service stops only when both fine and coarse location are denied.
        if (
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf();
            return;
        }
        try {
            // Removing earlier registrations first keeps a restart from registering this listener
            // twice.
            locationManager.removeUpdates(this);
            // Each enabled provider is asked for updates at least 60 seconds and 10 metres apart.
            // If neither provider is enabled, nothing is registered but the service keeps running.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    60 * 1000,
                    10,
                    this,
                    Looper.getMainLooper()
                );
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    60 * 1000,
                    10,
                    this,
                    Looper.getMainLooper()
                );
            }
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location last = gps;
            // Picks the newer of the two last known fixes; for example, a GPS time of 1000 and a
            // network time of 5000 gives the network fix. It is used only if it is younger than
            // 120000 ms.
            if (last == null || (network != null && last.getTime() < network.getTime())) last = network;
            if (last != null && System.currentTimeMillis() - last.getTime() < 2 * 60 * 1000) {
                onLocationChanged(last);
            }
        } catch (SecurityException | IllegalArgumentException error) {
            Log.w("OrooLocation", "System location updates are unavailable", error);
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes without a finite, positive accuracy are dropped, including NaN and 0.
        if (
            location == null ||
            !Float.isFinite(location.getAccuracy()) ||
            location.getAccuracy() <= 0
        ) return;
        // Every valid fix reaches JavaScript listeners, even one that is not uploaded.
        BackgroundLocationPlugin.publishLocation(location);
        // Only fresh, reasonably accurate fixes are uploaded
        if (
            location.getAccuracy() > 250 ||
            System.currentTimeMillis() - location.getTime() > 2 * 60 * 1000
        ) return;
        long now = System.currentTimeMillis();
        // Throttles uploads by wall clock. With lastSentAt at 100000, a fix at 150000 is skipped
        // (50000 < 60000) and one at 160000 is uploaded.
        if (now - lastSentAt < 60_000) return;
        lastSentAt = now;
        // The copy and the captured eventId fix what is sent, even if a later start changes the
        // eventId field before the executor runs.
        Location snapshot = new Location(location);
        int targetEventId = eventId;
        try {
            network.execute(() -> postLocation(snapshot, targetEventId));
        } catch (RuntimeException error) {
            Log.w("OrooLocation", "Unable to schedule location upload", error);
        }
    }

    /**
     * A failure is only logged with no retry, and lastSentAt has already moved forward, so the
     * next try waits a full minute.
     */
    private void postLocation(Location location, int targetEventId) {
        JSONObject data = new JSONObject();
        try {
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            data.put("accuracy_m", location.getAccuracy());
            // captured_at is in seconds with a fraction; for example, getTime 1234567 ms becomes
            // 1234.567.
            data.put("captured_at", location.getTime() / 1000.0);
            String path = targetEventId > 0
                ? "/api/events/" + targetEventId + "/location"
                : "/api/location";
            request(path, "POST", data.toString());
        } catch (Exception error) {
            Log.w("OrooLocation", "Background location update failed", error);
        }
    }

    /**
     * Expects a JSON object with a "notifications" array. Items lacking a positive notification_id
     * or event_id are skipped, and a missing city or sender falls back to the default text.
     */
    private void pollEvents() {
        try {
            String raw = request("/api/events/notifications", "GET", null);
            if (raw == null || raw.isEmpty()) return;
            JSONArray notifications = new JSONObject(raw).optJSONArray("notifications");
            if (notifications == null) return;
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject item = notifications.optJSONObject(i);
                if (item == null) continue;
                int notificationId = item.optInt("notification_id", 0);
                int event = item.optInt("event_id", 0);
                if (notificationId <= 0 || event <= 0) continue;
                showEventNotification(
                    notificationId,
                    event,
                    item.optString("city_name", "рядом"),
                    item.optString("sender_name", "Участник")
                );
            }
        } catch (Exception error) {
            Log.w("OrooLocation", "Background event check failed", error);
        }
    }

    /**
     * Reads apiBase and sessionToken at call time on the network thread. It returns the body only
     * for a 2xx status and returns null for other statuses or when there is no stream. Lines are
     * joined without separators, exceptions go to the caller, and the connection is always
     * disconnected.
     */
    private String request(String path, String method, String payload) throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(apiBase + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        connection.setRequestProperty("X-Oroo-Client", "android");
        connection.setRequestProperty("Accept", "application/json");
        if (payload != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            if (stream == null) return null;
            try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) output.append(line);
                return status >= 200 && status < 300 ? output.toString() : null;
            }
        } finally {
            connection.disconnect();
        }
    }

    private void showEventNotification(int notificationId, int event, String city, String sender) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Using the event id as the request code keeps the PendingIntents of different events
        // apart; FLAG_UPDATE_CURRENT refreshes one that already exists for the same event.
        PendingIntent action = launch == null ? null : PendingIntent.getActivity(
            this, event, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = notificationBuilder(ALERT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Сигнал помощи · " + city)
            .setContentText(sender + " просит помощи. Откройте раздел «События» в ОРОО.")
            .setStyle(new Notification.BigTextStyle().bigText(
                sender + " просит помощи в городе " + city +
                    ". Откройте приложение и раздел «События», чтобы посмотреть точку и чат."
            ))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_EVENT)
            .setPriority(Notification.PRIORITY_HIGH)
            .setSound(alertSoundUri())
            .setVibrate(new long[] {0, 350, 150, 350});
        if (action != null) builder.setContentIntent(action);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // floorMod keeps the offset in 0..899999 even for negative ids, so every alert id falls in
        // 100000..999999; for example, 1234567 becomes 334567, giving 434567. The same
        // notification_id reuses its slot, so a repeated poll result replaces the old alert
        // instead of adding another.
        int notificationOffset = Math.floorMod(notificationId, 900_000);
        manager.notify(100_000 + notificationOffset, builder.build());
    }

    private Notification ongoingNotification() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent action = launch == null ? null : PendingIntent.getActivity(
            this, 1, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Intent stopIntent = new Intent(this, BackgroundLocationService.class).setAction(ACTION_STOP);
        // Request codes 1 and 2 keep the launch and stop PendingIntents separate.
        PendingIntent stop = PendingIntent.getService(
            this, 2, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder = notificationBuilder(CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(
                eventId > 0 ? "ОРОО · активный SOS №" + eventId : "ОРОО · системная геолокация"
            )
            .setContentText(
                eventId > 0
                    ? "Координаты события обновляются в фоне"
                    : "Координаты обновляются, пока режим включён"
            )
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Выключить",
                stop
            );
        if (action != null) builder.setContentIntent(action);
        return builder.build();
    }

    private Uri alertSoundUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/raw/sos_alert");
    }

    /**
     * Before O the builder has no channel, so the priority, sound and vibration set on the builder
     * apply there; from O on, the channel settings apply.
     */
    private Notification.Builder notificationBuilder(String channelId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
    }

    private void createChannel() {
        // Channels exist only from Android O, so earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Фоновая геопозиция",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Показывает, что ОРОО обновляет координаты в фоновом режиме");
        manager.createNotificationChannel(channel);
        NotificationChannel alertChannel = new NotificationChannel(
            ALERT_CHANNEL_ID,
            "Сигналы SOS",
            NotificationManager.IMPORTANCE_HIGH
        );
        alertChannel.setDescription("Срочные системные уведомления о событиях помощи рядом");
        alertChannel.enableVibration(true);
        alertChannel.enableLights(true);
        alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        alertChannel.setSound(alertSoundUri(), audioAttributes);
        manager.createNotificationChannel(alertChannel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // running is set to false first, so a poll already posted will not reschedule itself.
        // shutdownNow then interrupts any upload or poll in progress.
        running = false;
        handler.removeCallbacks(notificationPoll);
        if (locationManager != null) locationManager.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        sessionToken = null;
        network.shutdownNow();
        super.onDestroy();
    }

    /**
     * Provider changes need no handling here.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
}
