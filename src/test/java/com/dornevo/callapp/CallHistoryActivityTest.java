/*
 * Robolectric tests of CallHistoryActivity's list: each test starts from two stored records and
 * checks the rows, the status steps a tap makes, what happens when the report to the caller cannot
 * be sent, and deleting after confirmation. Stored state is read back through CallHistoryManager
 * and row contents through the adapter's getView.
 */
package com.dornevo.callapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CallHistoryActivity activity;
    private ListView listView;

    @Before
    public void openHistory() {
        CallHistoryManager history = CallHistoryManager.getInstance();
        // Loading first makes getRecords hold the stored list, so the two additions are appended
        // to it and saved; お水 at 窓際 is position 0 and お会計 at 奥 is position 1.
        history.loadRecords(app);
        history.getRecords().add(new CallRecord(1, "お水", "窓際", "127.0.0.1"));
        history.getRecords().add(new CallRecord(2, "お会計", "奥", "127.0.0.1"));
        history.saveRecords(app);
        activity = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        listView = activity.findViewById(R.id.listViewHistory);
    }

    private List<CallRecord> stored() {
        return CallHistoryManager.getInstance().loadRecords(app);
    }

    private String rowText(int position, int viewId) {
        // With no view to reuse, getView builds a fresh row from the adapter's current data on
        // every call.
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work started by the click finish before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowsShowRecordTextsAndStatusColour() {
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("お水", rowText(0, R.id.tvMessage));
        assertEquals("場所: 窓際", rowText(0, R.id.tvPlace));
        assertEquals("担当者: 未割当", rowText(0, R.id.tvStaff));
        assertEquals("ステータス: 未対応", rowText(0, R.id.tvStatus));
        TextView status = listView.getAdapter().getView(0, null, listView).findViewById(R.id.tvStatus);
        assertEquals(app.getColor(android.R.color.holo_red_dark), status.getCurrentTextColor());
    }

    // The report reaches the server at from_ip (127.0.0.1, this same app)
    @Test
    public void tapAdvancesStatusAndReportsToCaller() throws Exception {
        // The server has to be up on port 8080 because each tap sends its report to the record's
        // from_ip, 127.0.0.1.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        List<Intent> serverUpdates = Host.listen("CALL_RECORD_UPDATED");
        try {
            listView.performItemClick(null, 0, 0);
            // The stored status changes before the report finishes, while the server's broadcast
            // is awaited with runUntil because it comes from another thread.
            assertEquals("対応中", stored().get(0).getStatus());
            assertEquals("ステータス: 対応中", rowText(0, R.id.tvStatus));
            assertTrue(Host.runUntil(() -> serverUpdates.size() == 1));

            // A second tap on the same row moves it from 対応中 to 完了.
            listView.performItemClick(null, 0, 0);
            assertEquals("完了", stored().get(0).getStatus());
            assertTrue(Host.runUntil(() -> serverUpdates.size() == 2));
        } finally {
            service.destroy();
        }
    }

    // With no server listening at from_ip
    @Test
    public void unreachableCallerShowsConnectionError() throws Exception {
        listView.performItemClick(null, 1, 1);
        assertTrue(Host.runUntil(() -> "サーバー接続エラー".equals(ShadowToast.getTextOfLatestToast())));
        // The local status change stays even though sending the report failed.
        assertEquals("対応中", stored().get(1).getStatus());
    }

    @Test
    public void deleteOneThenAllAfterConfirming() {
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        confirm();
        assertEquals(1, stored().size());
        // Deleting position 0 removes お水, leaving the 奥 record first.
        assertEquals("奥", stored().get(0).getPlace());
        assertEquals(1, listView.getAdapter().getCount());

        activity.findViewById(R.id.btnClearAll).performClick();
        confirm();
        assertEquals(0, stored().size());
        // With the history already empty, a second press shows the no-history message.
        activity.findViewById(R.id.btnClearAll).performClick();
        assertEquals("履歴がありません", ShadowToast.getTextOfLatestToast());
    }
}
