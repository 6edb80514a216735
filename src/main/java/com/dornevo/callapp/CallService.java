/*
 * Runs this device's HTTP server as a foreground service and turns its requests into stored call
 * records, notifications and local broadcasts. onStartCommand starts one CallServer on PORT and
 * broadcasts a /pN URL for each location, and serve then dispatches by path to customerPage,
 * recordCall, receiveLocations or respond. When device_type is main, a customer-page call is
 * recorded here and passed on to each registered device's /call, which records it without passing
 * it on again. Request threads share the CallHistoryManager singleton, so every load-change-save
 * of the history holds its lock.
 */
package com.dornevo.callapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The HTTP server on port 8080 that every device runs. It serves the customer page of each
 * location (/pN), takes calls passed on from the main device (/call), locations sent by its
 * location settings (/sync/locations) and staff reports (/respond).
 */
public class CallService extends Service {
    private static final String TAG = "CallService";
    private static final String CHANNEL_ID = "call_service";
    /**
     * Call notifications take ids from notificationId, which starts at this value and is
     * incremented before use, so the first call gets 2 and no call notification replaces the
     * ongoing server notification.
     */
    private static final int FOREGROUND_ID = 1;
    static final int PORT = 8080;

    private CallServer server;
    private int notificationId = FOREGROUND_ID; // 呼び出し通知ごとに増やす

    @Override
    public void onCreate() {
        super.onCreate();
        // The ongoing notification and each call notification use this one high-importance
        // channel, which has to exist before startForeground runs in onStartCommand.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "呼び出し", NotificationManager.IMPORTANCE_HIGH);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MainActivity started this with startForegroundService, which requires this call.
        startForeground(FOREGROUND_ID, buildNotification("サーバー起動中 (ポート" + PORT + ")"));
        // onStartCommand runs again on every start request and on a sticky restart; the null check
        // keeps one server on the port instead of binding a second one.
        if (server == null) {
            server = new CallServer();
            try {
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            } catch (IOException e) {
                Log.e(TAG, "Server start failed", e);
                // Clearing the field lets a later start try again, and START_NOT_STICKY keeps the
                // system from restarting a service whose server never came up.
                server = null;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // MainActivity shows one QR code per location from these.
        List<String> locations = LocationSettingsActivity.loadLocations(this);
        // Index i becomes the path /pi that customerPage resolves, so two locations give URLs
        // ending in /p0 and /p1. customerPage reads the list again per request, so a QR code for
        // an index that no longer exists gets 404.
        String ip = MainActivity.getLocalIpAddress(this);
        for (int i = 0; i < locations.size(); i++) {
            Intent urlIntent = new Intent("CALL_SERVICE_URL");
            urlIntent.putExtra("serverUrl", "http://" + ip + ":" + PORT + "/p" + i);
            urlIntent.putExtra("locationName", locations.get(i));
            urlIntent.putExtra("locationIndex", i);
            LocalBroadcastManager.getInstance(this).sendBroadcast(urlIntent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // ポート8080を閉じる
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String text) {
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build();
    }

    // 呼び出しを履歴に保存し、画面と通知に知らせる
    private void recordCall(CallRecord record) {
        CallHistoryManager history = CallHistoryManager.getInstance();
        int id;
        // Each request runs on its own server thread.
        synchronized (history) {
            // Reloading from storage and saving inside the lock means two concurrent calls each
            // add to the latest stored list, so neither overwrites the other's record.
            history.loadRecords(this);
            history.getRecords().add(record);
            history.saveRecords(this);
            // Taking the id inside the lock gives concurrent calls distinct ids, so each call
            // keeps its own notification instead of replacing the previous one.
            id = ++notificationId;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CALL_RECORD_UPDATED"));
        getSystemService(NotificationManager.class)
                .notify(id, buildNotification(record.getPlace() + ": " + record.getMessage()));
    }

    // 登録済みの各端末に呼び出しを転送（失敗はログのみ）
    private void passOnCall(String place, String message, String fromIp) {
        // Each device gets its own thread, so a slow or unreachable device delays neither the
        // others nor the customer's page; nothing waits for these threads.
        for (DeviceInfo device : DeviceStorage.loadDevices(this)) {
            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("http://" + device.getIp() + ":" + PORT + "/call"
                            + "?place=" + URLEncoder.encode(place, "UTF-8")
                            + "&message=" + URLEncoder.encode(message, "UTF-8")
                            + "&from_ip=" + URLEncoder.encode(fromIp, "UTF-8"));
                    conn = (HttpURLConnection) url.openConnection();
                    // Reading the response code is what actually sends the request; the code is
                    // only logged.
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "Passed call on to " + device.getName() + " => " + responseCode);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to pass call on to " + device.getName(), e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }
    }

    // mode 1: 対応中, mode 2: 完了 for that place's newest record; any other mode changes nothing.
    private void respond(String place, String staff, String mode) {
        // Only the strings 1 and 2 select a status; a missing or other mode returns before the
        // history is loaded, saved or broadcast.
        String status = "1".equals(mode) ? "対応中" : "2".equals(mode) ? "完了" : null;
        if (status == null) {
            return;
        }
        CallHistoryManager history = CallHistoryManager.getInstance();
        synchronized (history) {
            List<CallRecord> records = history.loadRecords(this);
            // Walking from the end finds the place's newest record, since recordCall appends: with
            // records 窓際, 窓際, 奥 and place 窓際, only index 1 changes. When no record matches, the
            // list is saved unchanged.
            for (int i = records.size() - 1; i >= 0; i--) {
                CallRecord record = records.get(i);
                if (record.getPlace().equals(place)) {
                    record.setStatus(status);
                    record.setStaffName(staff);
                    record.setResponseTime(CallHistoryActivity.getNowTime());
                    break;
                }
            }
            history.saveRecords(this);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CALL_RECORD_UPDATED"));
    }

    // 受け取った場所リストを LocationSettingsActivity と同じ所に保存
    private void receiveLocations(String json) {
        // The body is a JSON array of names, written under LocationSettingsActivity's own key, so
        // loadLocations, the customer pages and the next onStartCommand all see the new list.
        List<String> locations = new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType());
        SharedPreferences prefs = getSharedPreferences(LocationSettingsActivity.PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(LocationSettingsActivity.KEY_LOCATIONS, new Gson().toJson(locations)).apply();

        Intent intent = new Intent("LOCATIONS_UPDATED");
        intent.putStringArrayListExtra("locations", new ArrayList<>(locations));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class CallServer extends NanoHTTPD {
        CallServer() {
            super(PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            Map<String, String> params = session.getParms();
            try {
                // matches needs the whole path to fit, so /p12 gives index 12 and /p1x falls to
                // 404; a digit run too long for an int makes parseInt throw, which becomes a 500.
                if (uri.matches("/p\\d+")) {
                    return customerPage(Integer.parseInt(uri.substring(2)), params.get("message"));
                } else if (uri.equals("/call")) {
                    // 転送された呼び出し：記録のみ（再転送しない）
                    recordCall(new CallRecord(System.currentTimeMillis(), params.get("message"),
                            params.get("place"), params.get("from_ip")));
                    // Because /call never passes a call on, a device that has registered itself
                    // gets exactly one extra record rather than an endless loop.
                    return newFixedLengthResponse("OK");
                } else if (uri.equals("/sync/locations") && Method.POST.equals(session.getMethod())) {
                    // NanoHTTPD puts a body that is not form data under the key postData; a GET to
                    // this path falls through to 404.
                    Map<String, String> body = new HashMap<>();
                    session.parseBody(body);
                    receiveLocations(body.get("postData"));
                    return newFixedLengthResponse("OK");
                } else if (uri.equals("/respond")) {
                    respond(params.get("place"), params.get("staff"), params.get("mode"));
                    return newFixedLengthResponse("OK");
                }
            } catch (Exception e) {
                Log.e(TAG, "Request failed: " + uri, e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }

        // お客様ページ：場所名と呼び出し種別ごとのボタン。ボタンは message を付けて同じURLへ送る
        private Response customerPage(int index, String message) {
            // Read per request, so location edits apply without restarting the server; with two
            // locations /p2 returns 404. The pattern admits only digits, so the index is never
            // negative.
            List<String> locations = LocationSettingsActivity.loadLocations(CallService.this);
            if (index >= locations.size()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            String place = locations.get(index);
            StringBuilder body = new StringBuilder();
            // The form below has no method, so it submits with GET to this same path and a pressed
            // button arrives here as ?message=...; without it the page shows the buttons.
            if (message != null) {
                // Staff devices report back to the device that serves the page.
                String ip = MainActivity.getLocalIpAddress(CallService.this);
                recordCall(new CallRecord(System.currentTimeMillis(), message, place, ip));
                SharedPreferences prefs = getSharedPreferences("InitialSettings", MODE_PRIVATE);
                // device_type defaults to main, so a device with no saved setting passes calls on
                // as well.
                if ("main".equals(prefs.getString("device_type", "main"))) {
                    passOnCall(place, message, ip);
                }
                body.append("<p>").append(message).append(" を呼び出しました。</p>");
            } else {
                body.append("<form action=\"/p").append(index).append("\">");
                for (String callType : CallTypeSettingsActivity.loadCallTypes(CallService.this)) {
                    body.append("<button name=\"message\" value=\"").append(callType).append("\">")
                            .append(callType).append("</button>");
                }
                body.append("</form>");
            }
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                    "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                            + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + place
                            + "</title></head><body><h1>" + place + "</h1>" + body + "</body></html>");
        }
    }
}
