/*
 * Drives NativeNotificationBridge through the very object MainActivity installs on its WebView. A
 * stored alarm is restored first so that one alarm is scheduled. A refused save must then leave
 * the preferences untouched. An accepted slots save must store the slots and mode, report true to
 * the page, and drop the alarm that no longer matches.
 */
package com.obtebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationBridgeTest {
    @Test
    public void thePageSavesValidSlotsAndFiltersTheStoredAlarms() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = activity.getApplicationContext();
        SharedPreferences stored = context.getSharedPreferences(ClosureSyncService.ALARMS, 0);
        SharedPreferences preferences = context.getSharedPreferences(ClosureSyncService.PREFS_NAME, 0);
        long now = System.currentTimeMillis();
        // Alarm 9 triggers in one hour for a closure two hours ahead.
        NotificationReceiverTest.storeAlarm(stored, 9, now + 3_600_000L, now + 7_200_000L);
        CountDownLatch restored = new CountDownLatch(1);
        // Restoring runs off the calling thread and ends by calling back, so the latch waits up to
        // 10 seconds for it.
        ClosureSyncService.restoreAlarms(context, restored::countDown);
        assertTrue(restored.await(10, TimeUnit.SECONDS));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowWebView page = shadowOf((WebView) activity.findViewById(com.getcapacitor.android.R.id.webview));
        NativeNotificationBridge bridge = (NativeNotificationBridge) page.getJavascriptInterface("NativeNotifications");

        // Day 7 lies outside 0 to 6, so the save is refused before anything is written.
        assertFalse(bridge.saveAlerts("[{\"enabled\":true,\"days\":[7],\"start\":\"07:30\",\"end\":\"09:00\"}]", "slots"));
        assertFalse(preferences.contains(ClosureSyncService.KEY_USER_SLOTS));

        // An empty days list is accepted, but such a slot matches no day at all.
        String slots = "[{\"enabled\":true,\"days\":[],\"start\":\"07:30\",\"end\":\"09:00\"}]";
        assertTrue(bridge.saveAlerts(slots, "slots"));
        // Polls up to 200 × 20 ms while idling the main looper, so that the runOnUiThread post
        // carrying the result runs.
        for (int wait = 0; wait < 200 && page.getLastEvaluatedJavascript() == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("window.onAlertsSaved && window.onAlertsSaved(true)", page.getLastEvaluatedJavascript());
        assertEquals(slots, preferences.getString(ClosureSyncService.KEY_USER_SLOTS, null));
        assertEquals("slots", preferences.getString(ClosureSyncService.KEY_ALERT_MODE, null));
        // With no enabled day, alarm 9's closure fits no slot, so it is both removed and
        // cancelled.
        assertFalse(stored.contains("alarm_9"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
