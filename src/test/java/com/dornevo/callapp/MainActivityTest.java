/*
 * Robolectric tests of MainActivity: starting and stopping CallService with one QR code per
 * location, LOCATIONS_UPDATED after the screen is recreated, the menu items shown for each
 * device_type, and a denied notification permission. Tests that need the server run it for real on
 * port 8080 and check it over HTTP.
 */
package com.dornevo.callapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsOneQrCodePerLocationAndStopClosesThePort() throws Exception {
        Host.useLoopbackNetwork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        // The click only asks for the service; Robolectric records the request and Host starts it.
        ServiceController<CallService> service = Host.startRequestedService();
        try {
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
            LinearLayout qrContainer = activity.findViewById(R.id.qrContainer);
            // Each location adds three views (heading, QR image and URL line), so the two default
            // locations give six; they arrive through broadcasts handled on the main looper.
            assertTrue(Host.runUntil(() -> qrContainer.getChildCount() == 6));
            // Children 3 and 5 are the heading and URL line of the second location, whose URL ends
            // in /p1 to match its index.
            assertEquals("場所 場所2", ((TextView) qrContainer.getChildAt(3)).getText().toString());
            assertEquals("場所2: http://127.0.0.1:8080/p1", ((TextView) qrContainer.getChildAt(5)).getText().toString());
            assertTrue(Host.get("http://127.0.0.1:8080/p1").contains("<h1>場所2</h1>"));

            activity.findViewById(R.id.btnStop).performClick();
            // Stop only records a stop request; destroy in the finally block runs onDestroy, which
            // closes the server.
            assertEquals(CallService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            service.destroy();
        }
        // Moving the main looper two seconds on lets the screen's pending work run before its
        // stopped state is checked.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("サーバー未起動", ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.qrContainer)).getChildCount());
        // Connecting must be refused once onDestroy has stopped the server.
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            fail("port 8080 still open");
        } catch (ConnectException expected) {
        }
    }

    // Only the live screen rebuilds its QR codes after a recreation, with a reachable address off Wi-Fi
    @Test
    public void locationsUpdatedReachesOnlyTheRecreatedScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        // recreate destroys the first screen and builds a new one before the broadcast is sent.
        controller.recreate();
        Intent intent = new Intent("LOCATIONS_UPDATED");
        intent.putStringArrayListExtra("locations", new ArrayList<>(List.of("窓際")));
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();

        assertEquals(0, ((LinearLayout) old.findViewById(R.id.qrContainer)).getChildCount());
        LinearLayout qrContainer = controller.get().findViewById(R.id.qrContainer);
        // One location gives three views.
        assertEquals(3, qrContainer.getChildCount());
        String url = ((TextView) qrContainer.getChildAt(2)).getText().toString();
        assertTrue(url, url.startsWith("窓際: http://") && !url.contains("0.0.0.0"));
    }

    @Test
    public void settingsItemsOnlyOnMainAndMenuRebuiltOnSettingsUpdated() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // Idling lets the action bar build its menu before it is read.
        ShadowLooper.idleMainLooper();
        Menu menu = actionBar.getMenu();
        // With no saved device_type the device counts as main and sees both settings items.
        assertTrue(menu.findItem(R.id.menu_location_settings).isVisible());
        assertTrue(menu.findItem(R.id.menu_call_type_settings).isVisible());

        app.getSharedPreferences("InitialSettings", Context.MODE_PRIVATE).edit()
                .putString("device_type", "portable").commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SETTINGS_UPDATED"));
        ShadowLooper.idleMainLooper();
        menu = actionBar.getMenu();
        assertFalse(menu.findItem(R.id.menu_location_settings).isVisible());
        assertFalse(menu.findItem(R.id.menu_call_type_settings).isVisible());
        // On a portable device only the settings items are hidden; call history stays.
        assertTrue(menu.findItem(R.id.menu_call_history).isVisible());
    }

    @Test
    public void deniedNotificationPermissionShowsMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Creating the screen requests the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, requested[0]);

        activity.onRequestPermissionsResult(100, requested, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("通知の許可が必要です", ShadowToast.getTextOfLatestToast());
    }
}
