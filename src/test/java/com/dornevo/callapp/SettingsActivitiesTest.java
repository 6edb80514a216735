/*
 * Robolectric tests drive the settings screens the way a user would, by typing into fields,
 * clicking rows and dialog buttons, and then checking what was persisted and which broadcasts went
 * out. Private helpers lay out a RecyclerView so its rows exist, act on one row's child view, or
 * fill in and confirm the latest device dialog. Each test reads results back through the same
 * storage helpers the app uses (SharedPreferences, DeviceStorage, the activities' static loaders).
 * The location test also starts CallService so that saving can be delivered to a registered
 * device.
 */
package com.dornevo.callapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static RecyclerView.ViewHolder row(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // Measuring and laying out by hand makes the RecyclerView bind its rows; without it,
        // findViewHolderForAdapterPosition returns null. The 2000-pixel height lets every row in
        // these short lists be bound at once.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /**
     * Throws a NullPointerException if the position was not bound, so it only works on rows that
     * fit inside the layout height.
     */
    private static void clickRow(Activity activity, int recyclerId, int position, int viewId) {
        row(activity, recyclerId, position).itemView.findViewById(viewId).performClick();
    }

    private static void typeInRow(Activity activity, int recyclerId, int position, String text) {
        ((EditText) row(activity, recyclerId, position).itemView.findViewById(R.id.edit_location)).setText(text);
    }

    private static void answerDeviceDialog(String name, String ip) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editIp)).setText(ip);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The AlertDialog button runs its listener through a message on the main looper, so the
        // looper must be idled before storage is checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void initialSettingsSavesNameAndRoleAndSendsSettingsUpdated() {
        List<Intent> broadcasts = Host.listen("SETTINGS_UPDATED");
        // setup() takes the activity through create, start and resume, so its views are ready to
        // use.
        InitialSettingsActivity activity = Robolectric.buildActivity(InitialSettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtDeviceName)).setText(" スタッフB ");
        ((RadioButton) activity.findViewById(R.id.radioPortable)).setChecked(true);
        activity.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();

        // The name was typed with a space on each side, " スタッフB ", yet it is stored as "スタッフB",
        // which proves the input is trimmed.
        assertEquals("スタッフB", app.getSharedPreferences("InitialSettings", Context.MODE_PRIVATE).getString("device_name", null));
        assertEquals("portable", app.getSharedPreferences("InitialSettings", Context.MODE_PRIVATE).getString("device_type", null));
        // Exactly one SETTINGS_UPDATED intent must reach the list from Host.listen, so a second
        // send on save would fail here.
        assertEquals(1, broadcasts.size());
        assertTrue(activity.isFinishing());
    }

    // The saved list reaches a device registered as 127.0.0.1, this same app
    @Test
    public void locationsEditedSavedBroadcastAndSyncedToDevices() throws Exception {
        DeviceStorage.saveDevices(app, Collections.singletonList(new DeviceInfo("self", "127.0.0.1")));
        // The service is started before the screen is opened, so it is running when the save goes
        // out.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        try {
            List<Intent> broadcasts = Host.listen("LOCATIONS_UPDATED");
            LocationSettingsActivity activity = Robolectric.buildActivity(LocationSettingsActivity.class).setup().get();
            // A fresh install starts with the two default locations.
            assertEquals(Arrays.asList("場所1", "場所2"), ((LocationAdapter) ((RecyclerView) activity
                    .findViewById(R.id.recycler_locations)).getAdapter()).getLocations());
            // Trace: [場所1, 場所2] becomes [窓際, 場所2], then the add button gives [窓際, 場所2, ""], typing
            // gives [窓際, 場所2, 奥], and deleting row 1 leaves [窓際, 奥].
            typeInRow(activity, R.id.recycler_locations, 0, "窓際");
            activity.findViewById(R.id.btn_add_location).performClick();
            typeInRow(activity, R.id.recycler_locations, 2, "奥");
            clickRow(activity, R.id.recycler_locations, 1, R.id.btn_delete_location);
            activity.findViewById(R.id.btn_save).performClick();

            List<String> expected = Arrays.asList("窓際", "奥");
            assertEquals(expected, LocationSettingsActivity.loadLocations(app));
            // one from the screen, one from the server when the POST arrives
            assertTrue(Host.runUntil(() -> broadcasts.size() == 2));
            for (Intent intent : broadcasts) {
                assertEquals(expected, intent.getStringArrayListExtra("locations"));
            }
        } finally {
            // Destroying the service in finally stops it from outliving a failed assertion.
            service.destroy();
        }
    }

    @Test
    public void callTypesEditedAndSaved() {
        CallTypeSettingsActivity activity = Robolectric.buildActivity(CallTypeSettingsActivity.class).setup().get();
        // This screen reuses the location screen's view IDs for its list, add button and delete
        // button.
        assertEquals(Collections.singletonList("お呼び出し"), CallTypeSettingsActivity.loadCallTypes(app));
        // Trace: [お水] becomes [お水, "", ""] after two adds, then [お水, お会計, ""] after typing, and
        // deleting row 2 leaves [お水, お会計].
        typeInRow(activity, R.id.recycler_locations, 0, "お水");
        activity.findViewById(R.id.btn_add_location).performClick();
        activity.findViewById(R.id.btn_add_location).performClick();
        typeInRow(activity, R.id.recycler_locations, 1, "お会計");
        clickRow(activity, R.id.recycler_locations, 2, R.id.btn_delete_location);
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals(Arrays.asList("お水", "お会計"), CallTypeSettingsActivity.loadCallTypes(app));
    }

    @Test
    public void devicesAddedEditedAndDeleted() {
        DeviceSettingsActivity activity = Robolectric.buildActivity(DeviceSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnAdd).performClick();
        answerDeviceDialog("レジ", "127.0.0.1");
        activity.findViewById(R.id.btnAdd).performClick();
        answerDeviceDialog("", "10.0.0.9");
        List<DeviceInfo> stored = DeviceStorage.loadDevices(app);
        assertEquals(1, stored.size());
        assertEquals("127.0.0.1", stored.get(0).getIp());

        // Editing row 0 replaces that entry in place, as the first stored device now holds the new
        // name and IP.
        clickRow(activity, R.id.recyclerView, 0, R.id.btnEdit);
        answerDeviceDialog("厨房", "127.0.0.2");
        stored = DeviceStorage.loadDevices(app);
        assertEquals("厨房", stored.get(0).getName());
        assertEquals("127.0.0.2", stored.get(0).getIp());

        clickRow(activity, R.id.recyclerView, 0, R.id.btnDelete);
        assertEquals(0, DeviceStorage.loadDevices(app).size());
    }
}
