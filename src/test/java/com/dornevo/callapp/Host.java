package com.dornevo.callapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Android host's part under Robolectric, for AppStart and the tests. */
final class Host {
    private Host() {}

    /** This device's Wi-Fi address is 127.0.0.1, where the other devices (this same app) are. */
    static void useLoopbackNetwork() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    /** Starts the CallService that the app asked for, as Android would; Robolectric only records it. */
    static ServiceController<CallService> startRequestedService() {
        return Robolectric.buildService(CallService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The app's local broadcasts of this action, as they arrive. */
    static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Turns the main looper, with the clock, for the given time. */
    static void run(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Turns the main looper until the condition holds, for at most five seconds. */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** GET: the body, or the status code when it is not 200. */
    static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            return code == 200 ? new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                    : String.valueOf(code);
        } finally {
            conn.disconnect();
        }
    }
}
