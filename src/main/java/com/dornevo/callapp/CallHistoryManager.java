/*
 * Keeps one shared in-memory copy of the call history and reads and writes it under the same
 * CallRecords preferences file and records key that the history screen uses. loadRecords swaps in
 * a freshly parsed list, so a list obtained earlier from getRecords or loadRecords no longer
 * tracks later loads; saveRecords writes whichever list is current.
 */
package com.dornevo.callapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryManager {

    private static CallHistoryManager instance;
    private List<CallRecord> records = new ArrayList<>();

    // シングルトン
    public static CallHistoryManager getInstance() {
        // Created on first use; every later call returns the same object.
        if (instance == null) {
            instance = new CallHistoryManager();
        }
        return instance;
    }

    // 履歴を読み込む
    public List<CallRecord> loadRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CallRecords", Context.MODE_PRIVATE);
        String json = prefs.getString("records", null);

        Gson gson = new Gson();
        if (json != null) {
            records = gson.fromJson(json, new TypeToken<List<CallRecord>>(){}.getType());
        } else {
            records = new ArrayList<>();
        }
        return records;
    }

    // 履歴を保存する
    public void saveRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CallRecords", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(records);
        prefs.edit().putString("records", json).apply();
    }

    public List<CallRecord> getRecords() {
        return records;
    }
}
