package com.dornevo.callapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CallService> service;
    private List<Intent> updates;

    @Before
    public void startServer() {
        Host.useLoopbackNetwork();
        // startCommand runs onStartCommand, which starts the server; no intent is needed.
        service = Robolectric.buildService(CallService.class).create().startCommand(0, 1);
        updates = Host.listen("CALL_RECORD_UPDATED");
    }

    @After
    public void stopServer() {
        service.destroy();
    }

    private List<CallRecord> stored() {
        return CallHistoryManager.getInstance().loadRecords(app);
    }

    // The main device passes the call on to 127.0.0.1, this same app
    @Test
    public void customerCallIsRecordedNotifiedAndPassedOnOnce() throws Exception {
        // Registering this device itself makes passOnCall send the call back to this server's
        // /call.
        DeviceStorage.saveDevices(app, Collections.singletonList(new DeviceInfo("self", "127.0.0.1")));
        String page = Host.get("http://127.0.0.1:8080/p1");
        assertTrue(page.contains("<h1>場所2</h1>"));
        assertTrue(page.contains("<button name=\"message\" value=\"お呼び出し\">"));
        // The default locations have no index 2.
        assertEquals("404", Host.get("http://127.0.0.1:8080/p2"));

        assertTrue(Host.get("http://127.0.0.1:8080/p1?message=" + URLEncoder.encode("お水", "UTF-8")).contains("お水"));
        // One record comes from the customer page and one from the passed-on /call; waiting 300 ms
        // more and still finding two shows /call did not pass the call on again.
        assertTrue(Host.runUntil(() -> stored().size() == 2));
        Host.run(300);
        assertEquals(2, stored().size());
        for (CallRecord record : stored()) {
            assertEquals("お水", record.getMessage());
            assertEquals("場所2", record.getPlace());
            assertEquals("127.0.0.1", record.getFrom_ip());
            assertEquals("未対応", record.getStatus());
        }
        assertEquals(2, updates.size());
        // the server's own notification and one per call
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void respondUpdatesNewestRecordOfThePlaceByMode() throws Exception {
        CallHistoryManager history = CallHistoryManager.getInstance();
        history.loadRecords(app);
        history.getRecords().add(new CallRecord(1, "お呼び出し", "窓際", "127.0.0.1"));
        history.getRecords().add(new CallRecord(2, "お呼び出し", "窓際", "127.0.0.1"));
        history.getRecords().add(new CallRecord(3, "お呼び出し", "奥", "127.0.0.1"));
        history.saveRecords(app);
        String respond = "http://127.0.0.1:8080/respond?place=" + URLEncoder.encode("窓際", "UTF-8") + "&staff=B&mode=";

        // mode 1 changes only the newest 窓際 record, index 1, and sets its staff; index 0 and the 奥
        // record stay 未対応.
        Host.get(respond + "1");
        assertEquals("未対応", stored().get(0).getStatus());
        assertEquals("対応中", stored().get(1).getStatus());
        assertEquals("B", stored().get(1).getStaffName());
        assertEquals("未対応", stored().get(2).getStatus());

        Host.get(respond + "2");
        assertEquals("完了", stored().get(1).getStatus());

        // An empty mode still answers OK but changes neither status nor staff.
        assertEquals("OK", Host.get(respond.replace("staff=B", "staff=C")));
        assertEquals("完了", stored().get(1).getStatus());
        assertEquals("B", stored().get(1).getStaffName());
        Host.run(100);
        // Only the two valid modes broadcast; the short run gives a stray broadcast time to arrive
        // before counting.
        assertEquals(2, updates.size());
    }
}
