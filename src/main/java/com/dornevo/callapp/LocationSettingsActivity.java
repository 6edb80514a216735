/*
 * Edits the list of location names shown as rows of a RecyclerView, stored as a Gson JSON array in
 * the LocationPrefs preferences. On Save, the current rows are written locally and sent in a
 * LOCATIONS_UPDATED local broadcast so MainActivity can rebuild its QR codes. The same rows are
 * then posted over HTTP to every device in DeviceStorage, and the screen closes. Loading is static
 * so other classes read the same list with the same defaults.
 */
package com.dornevo.callapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// 場所設定画面
public class LocationSettingsActivity extends AppCompatActivity {

    private RecyclerView recyclerLocations;
    private Button btnAddLocation;
    private Button btnSave;
    private LocationAdapter adapter;

    /**
     * Package-visible so other classes in the package can name the same preferences file and key.
     */
    static final String PREFS_NAME = "LocationPrefs";
    static final String KEY_LOCATIONS = "locations";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_settings);

        recyclerLocations = findViewById(R.id.recycler_locations);
        btnAddLocation    = findViewById(R.id.btn_add_location);
        btnSave           = findViewById(R.id.btn_save);

        // 保存されている場所データを読み込み
        List<String> locations = loadLocations(this);

        // RecyclerView設定
        adapter = new LocationAdapter(locations);
        recyclerLocations.setLayoutManager(new LinearLayoutManager(this));
        recyclerLocations.setAdapter(adapter);

        // 「追加」ボタン
        btnAddLocation.setOnClickListener(v -> {
            // Rows are added in the adapter only; nothing is stored until Save is pressed.
            adapter.addLocation();
        });

        btnSave.setOnClickListener(v -> {
            // ローカルに保存
            List<String> updatedLocations = saveSettings();

            // ブロードキャストで更新通知を送信
            Intent intent = new Intent("LOCATIONS_UPDATED");
            // The Intent extra needs an ArrayList, so the returned list is copied into one.
            intent.putStringArrayListExtra("locations", new ArrayList<>(updatedLocations));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Sync runs on background threads and is not waited for; finish() below returns at
            // once while requests may still be under way.
            syncLocationsToDevices(updatedLocations);

            finish(); // 画面を閉じる
        });
    }

    // ===== 保存データの読み込み =====
    // CallService reads the locations through this too, so the QR codes match this screen.
    static List<String> loadLocations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String json = prefs.getString(KEY_LOCATIONS, null);
        Gson gson = new Gson();
        // Starts empty so a missing JSON value falls through to the defaults below.
        List<String> locations = new ArrayList<>();
        if (json != null) {
            Type type = new TypeToken<List<String>>() {}.getType();
            locations = gson.fromJson(json, type);
        }
        // A saved empty array and no saved value end up the same way: both become the two default
        // names, so a saved empty list comes back with two entries rather than none.
        if (locations.isEmpty()) {
            // 保存データがない場合はデフォルトで2つ入れる
            locations.add("場所1");
            locations.add("場所2");
        }
        return locations;
    }

    // ===== 現在のRecycler上の場所リストを保存 =====
    private List<String> saveSettings() {
        // Copies the adapter's list so that the saved, broadcast and synced values are one
        // snapshot taken here.
        List<String> locations = new ArrayList<>(adapter.getLocations());
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(locations);
        editor.putString(KEY_LOCATIONS, json);
        editor.apply();

        return locations;
    }

    // 登録済みの各端末に場所リストを送信
    private void syncLocationsToDevices(List<String> locations) {
        // JSON化
        Gson gson = new Gson();
        // Serialized once, and the same String is read by every thread below.
        String json = gson.toJson(locations);

        // デバイス一覧をDeviceStorageから取得
        List<DeviceInfo> devices = DeviceStorage.loadDevices(this);

        // 各デバイスに送信
        for (DeviceInfo device : devices) {
            // One thread per device, so a slow or unreachable device does not hold up the others;
            // there is no retry, and a failure is only logged.
            new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    // The target is the device's stored IP, the port from CallService.PORT and the
                    // path /sync/locations.
                    URL url = new URL("http://" + device.getIp() + ":" + CallService.PORT + "/sync/locations");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // The body is the JSON array of names in UTF-8, matching the charset in the
                    // header.
                    conn.getOutputStream().write(json.getBytes("UTF-8"));
                    conn.getOutputStream().flush();
                    conn.getOutputStream().close();

                    // レスポンスコードを取得
                    int responseCode = conn.getResponseCode();

                    // The response code is only logged and does not change what happens next.
                    Log.d("LocationSettingsActivity Sync", "Sent locations to " + device.getName() + " => " + responseCode);
                } catch (Exception e) {
                    Log.e("LocationSettingsActivity error Sync", "Failed to sync to " + device.getName(), e);
                } finally {
                    // 失敗時もストリームと接続を解放
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }
    }
}
