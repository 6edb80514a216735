/*
 * Lets the user set this device's name and whether it is the main server or a portable unit,
 * stored as the strings "main" or "portable" in the InitialSettings preferences. The saved values
 * are put back into the form when it opens. Save trims the name, writes both values, sends
 * SETTINGS_UPDATED as a local broadcast and closes the screen. MainActivity reads the same file
 * and device_type key to decide which menu items to show, so those names and values must stay in
 * step.
 */
package com.dornevo.callapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class InitialSettingsActivity extends AppCompatActivity {

    private EditText edtDeviceName;

    private RadioGroup radioGroup;
    private RadioButton radioMainServer;
    private RadioButton radioPortable;
    private Button btnSave;

    private static final String PREFS_NAME = "InitialSettings";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_TYPE = "device_type"; // "main" or "portable"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_settings);

        // View関連の初期化
        edtDeviceName   = findViewById(R.id.edtDeviceName);
        radioGroup      = findViewById(R.id.radioGroup);
        radioMainServer = findViewById(R.id.radioMainServer);
        radioPortable   = findViewById(R.id.radioPortable);
        btnSave         = findViewById(R.id.btnSave);

        // SharedPreferencesから過去の設定を読み込み
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedDeviceName = prefs.getString(KEY_DEVICE_NAME, "");
        // With nothing saved, the type defaults to main, the same default MainActivity uses.
        String savedDeviceType = prefs.getString(KEY_DEVICE_TYPE, "main");

        // 復元
        edtDeviceName.setText(savedDeviceName);
        // Only the exact string portable checks the portable button; any other stored value,
        // including the default, checks main.
        if ("portable".equals(savedDeviceType)) {
            radioPortable.setChecked(true);
        } else {
            radioMainServer.setChecked(true);
        }

        // 保存ボタンをタップ
        btnSave.setOnClickListener(v -> {
            // The name is trimmed before saving, so a name of only spaces is stored as an empty
            // string.
            String deviceName = edtDeviceName.getText().toString().trim();
            String deviceType;
            // The choice is read from the main button alone, so anything not main is saved as
            // portable.
            if (radioMainServer.isChecked()) {
                deviceType = "main";
            } else {
                deviceType = "portable";
            }

            // SharedPreferencesに保存
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DEVICE_NAME, deviceName);
            editor.putString(KEY_DEVICE_TYPE, deviceType);
            // apply() updates the in-memory values before the broadcast goes out, so a receiver
            // that rebuilds its menu reads the new device type.
            editor.apply();

            Log.d("InitialSettings", "Saved: deviceName=" + deviceName + ", deviceType=" + deviceType);

            // MainActivity listens for this action and rebuilds its options menu.
            Intent intent = new Intent("SETTINGS_UPDATED"); // カスタムアクション
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // 画面を閉じる
            finish();
        });

    }
}
