/*
 * Lets the user keep a list of named devices with IP addresses, shown as rows of a RecyclerView
 * that can be added, edited and deleted through dialogs. The list is loaded once from
 * DeviceStorage when the screen is created. Every change is applied to deviceList, reported to the
 * adapter, and then written back whole with DeviceStorage.saveDevices. LocationSettingsActivity
 * reads the same storage to find which devices to sync.
 */
package com.dornevo.callapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private DeviceAdapter adapter;
    /**
     * Replaced by the stored list in onCreate; it must hold that list before the adapter is built,
     * because the adapter is given this reference.
     */
    private List<DeviceInfo> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        // ストレージからデータを読み込み
        deviceList = DeviceStorage.loadDevices(this);

        // RecyclerViewの設定
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // アダプターを設定
        adapter = new DeviceAdapter(deviceList, new DeviceAdapter.OnDeviceActionListener() {
            // Called with a row position and uses the same index on deviceList, so the list order
            // and the adapter rows must line up.
            @Override
            public void onDelete(int position) {
                // リストから削除
                deviceList.remove(position);
                // The item is removed before the notify call so the adapter sees the shorter list;
                // the whole list is then saved, so a delete is stored at once.
                adapter.notifyItemRemoved(position);

                // ストレージに保存
                DeviceStorage.saveDevices(DeviceSettingsActivity.this, deviceList);
            }

            @Override
            public void onEdit(int position) {
                // 編集ダイアログを表示
                showEditDialog(position);
            }
        });
        recyclerView.setAdapter(adapter);

        // 追加ボタンの設定
        Button btnAdd = findViewById(R.id.btnAdd);
        // Adding goes only through the dialog, and nothing is saved until its positive button is
        // pressed.
        btnAdd.setOnClickListener(v -> showAddDialog());
    }

    // 追加用ダイアログ
    private void showAddDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device, null);
        EditText editName = dialogView.findViewById(R.id.editName);
        EditText editIp = dialogView.findViewById(R.id.editIp);

        new AlertDialog.Builder(this)
                .setTitle("端末を追加")
                .setView(dialogView)
                .setPositiveButton("追加", (dialog, which) -> {
                    String name = editName.getText().toString();
                    String ip = editIp.getText().toString();
                    // Both fields must be non-empty or the entry is dropped without notice; for
                    // example, a name with an empty IP adds nothing and saves nothing.
                    if (!name.isEmpty() && !ip.isEmpty()) {
                        deviceList.add(new DeviceInfo(name, ip));
                        // The new device is appended, so its row is the last index: with 3 devices
                        // before, it lands at size 4 - 1 = 3.
                        adapter.notifyItemInserted(deviceList.size() - 1);
                        // ストレージに保存
                        DeviceStorage.saveDevices(this, deviceList);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    // 編集用ダイアログ
    private void showEditDialog(int position) {
        // The DeviceInfo is taken by reference and edited in place, so the list already holds the
        // change when it is saved; Cancel leaves it untouched because the setters run only in the
        // positive button.
        DeviceInfo device = deviceList.get(position);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device, null);
        EditText editName = dialogView.findViewById(R.id.editName);
        EditText editIp = dialogView.findViewById(R.id.editIp);
        editName.setText(device.getName());
        editIp.setText(device.getIp());

        new AlertDialog.Builder(this)
                .setTitle("端末を編集")
                .setView(dialogView)
                .setPositiveButton("保存", (dialog, which) -> {
                    device.setName(editName.getText().toString());
                    device.setIp(editIp.getText().toString());
                    // Only that row is redrawn, and then the whole list, including the edited
                    // object, is written back.
                    adapter.notifyItemChanged(position);
                    // ストレージに保存
                    DeviceStorage.saveDevices(this, deviceList);
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }
}
