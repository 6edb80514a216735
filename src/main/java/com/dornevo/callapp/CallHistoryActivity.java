/*
 * Shows the call history kept as a JSON list in the CallRecords preferences and lets staff work
 * through each call. onCreate loads the list once and hands that same list object to the adapter,
 * and later reloads, row taps, deletions and clear-all all change it in place, save it with
 * saveRecords and call notifyDataSetChanged. A tap moves a record from 未対応 to 対応中 to 完了, stamps
 * this device's name and the time, and reports the step to the caller over HTTP on a background
 * thread. While resumed, a local CALL_RECORD_UPDATED broadcast makes it reread the stored list.
 */
package com.dornevo.callapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallHistoryActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * The very list the adapter displays, so after onCreate it must only be changed in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<CallRecord> records;
    private CallRecordAdapter adapter;
    /**
     * Points at the most recently created screen from its onCreate until that screen's onDestroy.
     */
    public static CallHistoryActivity instance;

    // BroadcastReceiver：履歴更新の通知を受けたら一覧を再読込
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);

        instance = this;

        listView = findViewById(R.id.listViewHistory);
        Button btnClearAll = findViewById(R.id.btnClearAll);

        // Must run before the adapter is built, because loadRecords assigns a new list and the
        // adapter keeps whichever list it receives here.
        loadRecords();
        adapter = new CallRecordAdapter(this, records);
        listView.setAdapter(adapter);

        // 一覧クリック → 担当者設定＆配信
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CallRecord record = records.get(position);
            String status = record.getStatus();
            // A record stored without a status is handled as 未対応, the same fallback the adapter
            // uses for display.
            if (status == null) {
                status = "未対応";
            }
            SharedPreferences prefs = getSharedPreferences("InitialSettings", MODE_PRIVATE);
            String defaultDeviceName = prefs.getString("device_name", "スタッフA(仮)");
            // Stays empty for a record already at 完了 or any other status; that record is left
            // unchanged but is still saved and still reported with an empty mode.
            String mode="";

            // Mode 1 reports taking the call (未対応 to 対応中) and mode 2 reports finishing it (対応中 to
            // 完了); both steps overwrite the staff name and response time with this device's name
            // and the current HH:mm:ss.
            if (status.equals("未対応")) {
                record.setStaffName(defaultDeviceName);
                record.setResponseTime(getNowTime());
                record.setStatus("対応中");
                mode = "1";
            } else if (status.equals("対応中")) {
                record.setStaffName(defaultDeviceName);
                record.setResponseTime(getNowTime());
                record.setStatus("完了");
                mode="2";
            }

            // 変更したらファイル保存＆UI更新
            saveRecords();
            adapter.notifyDataSetChanged();

            // 呼び出し元へ対応状況を送信
            sendRespondRequest(record, mode);
        });

        // 長押し削除
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            CallRecord record = adapter.getItem(position);
            if (record == null) return true;

            new AlertDialog.Builder(this)
                    .setTitle("削除確認")
                    .setMessage(
                            "この履歴を削除しますか？\n\n" +
                                    "呼び出し場所: " + record.getPlace()
                    )
                    .setPositiveButton("削除", (dialog, which) -> {
                        // Removes this exact object; CallRecord does not override equals, so
                        // another record with the same contents is not matched.
                        records.remove(record);
                        saveRecords();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, "削除しました", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("キャンセル", null)
                    .show();
            // Returning true marks the long press as handled, so the row's click listener does not
            // also fire and advance the status.
            return true;
        });

        // すべて削除
        btnClearAll.setOnClickListener(v -> {
            if (records.isEmpty()) {
                Toast.makeText(this, "履歴がありません", Toast.LENGTH_SHORT).show();
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle("確認")
                    .setMessage("履歴をすべて削除しますか？")
                    .setPositiveButton("削除", (dialog, which) -> {
                        records.clear();
                        saveRecords();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, "すべて削除しました", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("キャンセル", null)
                    .show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 履歴更新イベントを受け取る登録
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("CALL_RECORD_UPDATED"));

        // 開いた直後にリスト更新
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 画面を離れたら登録解除
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 閉じた画面を静的フィールドに残さない
        if (instance == this) instance = null;
    }

    // ============================================================
    // 履歴を読み込む（リスト初期ロード時）
    // ============================================================
    private void loadRecords() {
        // Replaces the records reference, so it belongs before the adapter is created; refreshList
        // handles later reloads.
        SharedPreferences prefs = getSharedPreferences("CallRecords", MODE_PRIVATE);
        String json = prefs.getString("records", null);
        if (json != null) {
            Gson gson = new Gson();
            records = gson.fromJson(json, new TypeToken<List<CallRecord>>(){}.getType());
        } else {
            records = new ArrayList<>();
        }
    }

    // ============================================================
    // 履歴を保存（削除・変更のたびに呼ぶ）
    // ============================================================
    private void saveRecords() {
        SharedPreferences prefs = getSharedPreferences("CallRecords", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(records);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a refreshList right after reads the new JSON.
        prefs.edit().putString("records", json).apply();
    }

    // ============================================================
    // 外部から呼ばれる：履歴が更新されたときの再表示処理
    // ============================================================
    public void refreshList() {
        // SharedPreferences から最新情報を再読込して表示に反映
        SharedPreferences prefs = getSharedPreferences("CallRecords", MODE_PRIVATE);
        String json = prefs.getString("records", null);
        // Clears and refills rather than reassigning, keeping the list object the adapter shows;
        // with no stored JSON the list simply ends up empty.
        records.clear();
        if (json != null) {
            Gson gson = new Gson();
            List<CallRecord> loaded = gson.fromJson(json, new TypeToken<List<CallRecord>>(){}.getType());
            records.addAll(loaded);
        }
        adapter.notifyDataSetChanged();
    }

    // ============================================================
    // 現在時刻を "HH:mm:ss" で返すユーティリティ
    // ============================================================
    public static String getNowTime() {
        // A new SimpleDateFormat per call means no formatter instance is shared between callers;
        // it formats in the default time zone, e.g. 14:05:09.
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    private void sendRespondRequest(CallRecord record, String mode) {
        String from_ip = record.getFrom_ip();
             // The staff name is read here on the UI thread and captured, with the address, by the
             // background task below.
             SharedPreferences prefs = getSharedPreferences("InitialSettings", MODE_PRIVATE);
             // The same fallback as the row's staff name when no device name is stored.
             String staff = prefs.getString("device_name", "スタッフA(仮)");

       // Network I/O runs on its own thread because Android rejects it on the main thread.
       new Thread(() -> {
            java.net.HttpURLConnection conn = null;
            try {
                // Targets the caller's device at the address saved in the record; place and staff
                // are URL-encoded as UTF-8, so place "A 1" is sent as A+1, while mode is appended
                // as is.
                String serverUrl = "http://" + from_ip + ":" + CallService.PORT + "/respond";
                String query = "?place=" + java.net.URLEncoder.encode(record.getPlace(), "UTF-8") +
                        "&staff=" + java.net.URLEncoder.encode(staff, "UTF-8")+
                        "&mode=" + mode;

                java.net.URL url = new java.net.URL(serverUrl + query);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                // Reading the response code makes the request complete; the code itself is
                // ignored, so only an exception counts as failure.
                conn.getResponseCode();

            } catch (Exception e) {
                e.printStackTrace();
                // The toast is posted back to the UI thread, since this code runs on the worker
                // thread.
                runOnUiThread(() -> Toast.makeText(this, "サーバー接続エラー", Toast.LENGTH_SHORT).show());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
