/*
 * Lets the user edit the call types that CallService shows as buttons on each customer page, kept
 * as a JSON string array in SharedPreferences. The screen reuses the location settings layout and
 * LocationAdapter, whose rows write straight into the list that loadCallTypes returned, and Save
 * serializes that list and closes the screen.
 */
package com.dornevo.callapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

// 呼び出し種別設定画面（お客様ページのボタン）
public class CallTypeSettingsActivity extends AppCompatActivity {

    private LocationAdapter adapter;

    private static final String PREFS_NAME = "CallTypePrefs";
    private static final String KEY_CALL_TYPES = "call_types";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same screen as the location settings: editable rows, 追加 and 保存.
        setContentView(R.layout.activity_location_settings);
        setTitle("呼び出し種別設定");

        RecyclerView recyclerCallTypes = findViewById(R.id.recycler_locations);
        Button btnAddCallType = findViewById(R.id.btn_add_location);
        Button btnSave = findViewById(R.id.btn_save);

        adapter = new LocationAdapter(loadCallTypes(this));
        recyclerCallTypes.setLayoutManager(new LinearLayoutManager(this));
        recyclerCallTypes.setAdapter(adapter);

        btnAddCallType.setOnClickListener(v -> adapter.addLocation());

        // Only the main device serves the customer page, so nothing is sent to other devices.
        btnSave.setOnClickListener(v -> {
            // If every row was deleted this saves an empty array, and loadCallTypes then hands
            // back the default again; blank rows are saved as they are.
            String json = new Gson().toJson(new ArrayList<>(adapter.getLocations()));
            // apply updates the in-memory preferences at once, so the next customer page already
            // uses the new buttons.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_CALL_TYPES, json).apply();
            finish();
        });
    }

    // CallService builds the customer page's buttons from this list.
    static List<String> loadCallTypes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String json = prefs.getString(KEY_CALL_TYPES, null);
        List<String> callTypes = new ArrayList<>();
        if (json != null) {
            Type type = new TypeToken<List<String>>() {}.getType();
            callTypes = new Gson().fromJson(json, type);
        }
        // An empty or never-saved list yields one default type, so the customer page always has a
        // button.
        if (callTypes.isEmpty()) {
            callTypes.add("お呼び出し");
        }
        return callTypes;
    }
}
