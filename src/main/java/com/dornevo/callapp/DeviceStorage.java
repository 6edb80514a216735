/*
 * Stores the device list as one Gson JSON string under a single key in a private SharedPreferences
 * file, and turns it back into a list on load. Each call writes or reads the whole list.
 */
package com.dornevo.callapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceStorage {
    private static final String PREF_NAME = "device_prefs";
    private static final String KEY_DEVICES = "devices";

    // デバイスリストを保存
    public static void saveDevices(Context context, List<DeviceInfo> deviceList) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(deviceList);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later loadDevices already sees the new JSON.
        prefs.edit().putString(KEY_DEVICES, json).apply();
    }

    // デバイスリストを読み込み
    public static List<DeviceInfo> loadDevices(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_DEVICES, null);
        if (json != null) {
            // The TypeToken keeps the element type, so Gson builds DeviceInfo objects instead of
            // generic maps.
            Type type = new TypeToken<List<DeviceInfo>>() {}.getType();
            return new Gson().fromJson(json, type);
        }
        return new ArrayList<>(); // 未保存の場合は空リスト
    }
}
