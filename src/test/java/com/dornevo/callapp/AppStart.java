package com.dornevo.callapp;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start under Robolectric, the Android host here (not a test; the test command skips it):
 * it launches MainActivity, presses btnStart, starts the CallService that MainActivity asks for,
 * keeps the main looper turning for -Dseconds (default 60) and prints the main screen once the QR
 * codes are there and again at the end.
 * Run: mvn -q test -Dtest=AppStart -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.useLoopbackNetwork();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        ServiceController<CallService> service = Host.startRequestedService();

        LinearLayout qrContainer = activity.findViewById(R.id.qrContainer);
        Host.runUntil(() -> qrContainer.getChildCount() > 0);
        printScreen(activity);
        Host.run(Long.getLong("seconds", 60) * 1000);
        printScreen(activity);
        service.destroy();
    }

    private static void printScreen(MainActivity activity) {
        System.out.println(((TextView) activity.findViewById(R.id.statusText)).getText());
        LinearLayout qrContainer = activity.findViewById(R.id.qrContainer);
        // Three views per location: heading, QR image, URL line.
        for (int i = 2; i < qrContainer.getChildCount(); i += 3) {
            System.out.println(((TextView) qrContainer.getChildAt(i)).getText());
        }
    }
}
