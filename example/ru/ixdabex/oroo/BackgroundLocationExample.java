/*
 * Runs the plugin through one session under Robolectric and prints each step. It adds a
 * locationChanged listener, starts event 0 and builds the service from the intent the plugin
 * queued. It then delivers two fixes, lists the uploads ApiStub accepted, waits for a help alert
 * polled while the activity is paused, and finally stops and destroys the service. AppHarness owns
 * the app, ApiStub and the service; closing it through try-with-resources tears down whatever is
 * still running, even when a step throws.
 */
package ru.ixdabex.oroo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ixdabex.oroo.api.ApiStub;

/** The start: the app as its users run it, under Robolectric, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationExample {
    @Test
    public void run() throws Exception {
        try (AppHarness host = new AppHarness()) {
            System.out.println("1. MainActivity launched, API at " + host.api.apiBase()
                + ", location permissions granted");

            PluginCall listener = host.addListener("locationChanged");
            System.out.println("2. start -> " + host.start(0).getResolved());
            System.out.println("   status (service not created yet) -> "
                + host.call("status", new JSObject()).getResolved());

            host.runStartedService();
            System.out.println("3. service running, status -> " + host.call("status", new JSObject()).getResolved());
            host.deliverFix(55.7558, 37.6173, 12f, 0);
            host.deliverFix(55.7561, 37.6179, 9f, 0);
            // Uploads leave on the service's network thread, so the printout waits until ApiStub
            // has logged a request instead of reading the list at once.
            AppHarness.waitFor(() -> !host.api.requests().isEmpty());
            System.out.println("   locationChanged events -> " + listener.getResolved());
            for (ApiStub.Request request : host.api.requests()) {
                System.out.println("   API accepted " + request.method + " " + request.path
                    + " (Bearer " + AppHarness.TOKEN + ") " + request.body);
            }

            // Pausing runs MainActivity.onPause, which marks the app hidden; alerts are polled
            // only then.
            host.activity.pause();
            host.api.queueAlert(42, 7, "Казань", "Ирина");
            AppHarness.idleFor(5);
            // idleFor(5) reaches the service's first alert poll, but the notification appears only
            // after that poll's network round trip, hence the real-time wait.
            AppHarness.waitFor(() -> shadowOf(host.notifications).getNotification(100_042) != null);
            Notification alert = shadowOf(host.notifications).getNotification(100_042);
            System.out.println("4. app hidden, alert shown: "
                + alert.extras.getString(Notification.EXTRA_TITLE) + " / "
                + alert.extras.getString(Notification.EXTRA_TEXT));

            System.out.println("5. stop -> " + host.call("stop", new JSObject()).getResolved());
            host.destroyService();
            System.out.println("   status -> " + host.call("status", new JSObject()).getResolved());
        }
    }
}
