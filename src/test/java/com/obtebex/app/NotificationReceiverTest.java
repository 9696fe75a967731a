/*
 * Tests the receivers that act on stored alarms. NotificationReceiver either shows a due alarm or
 * consumes it silently. BootReceiver restores future alarms after a boot and ignores TIME_SET.
 * ClosureSyncReceiver asks for sync job 2002. Alarms are written straight into the ALARMS
 * preferences in the JSON shape storeAlarm gives, which NativeNotificationBridgeTest reuses.
 */
package com.obtebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = context.getSharedPreferences(ClosureSyncService.ALARMS, 0);
    private final long now = System.currentTimeMillis();

    /** Stores an alarm as a sync does, for a one-hour closure starting at start. */
    static void storeAlarm(SharedPreferences stored, int id, long trigger, long start) throws Exception {
        // verifiedAt one minute back keeps the data fresh. RulesTest shows that a check 25 hours
        // old, or one in the future, blocks delivery.
        stored.edit().putString("alarm_" + id, new JSONObject().put("id", id)
            .put("triggerTimeMs", trigger).put("startMs", start).put("endMs", start + 3_600_000L)
            .put("verifiedAt", System.currentTimeMillis() - 60_000L)
            .put("title", "Pont fermé dans 30 min").put("body", "Fermeture prévue").toString()).commit();
    }

    /**
     * Sends the extras a real alarm carries and idles the main looper so onReceive runs. It
     * returns every notification posted so far, so counts add up across calls.
     */
    private List<Notification> fire(int id) {
        context.sendBroadcast(new Intent(context, NotificationReceiver.class).putExtra("notif_id", id)
            .putExtra("notif_title", "Pont fermé dans 30 min").putExtra("notif_body", "Fermeture prévue"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aDueAlarmIsShownOnce() throws Exception {
        // The trigger passed a second ago and the closure is still 30 minutes ahead, so delivery
        // is allowed.
        storeAlarm(stored, 7, now - 1000, now + 1_800_000L);

        List<Notification> shown = fire(7);
        assertEquals(1, shown.size());
        assertEquals("Pont fermé dans 30 min", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fermeture prévue", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationReceiver.CHANNEL_ID, shown.get(0).getChannelId());
        assertFalse(stored.contains("alarm_7"));
        // The second firing finds nothing stored, so consumeAlarm gives null and the count stays
        // at 1.
        assertEquals(1, fire(7).size());
    }

    @Test
    public void anAlarmOutsideTheSlotsIsConsumedSilently() throws Exception {
        // Slots mode with no slots stored matches nothing, as RulesTest's empty-list case also
        // shows.
        context.getSharedPreferences(ClosureSyncService.PREFS_NAME, 0).edit()
            .putString(ClosureSyncService.KEY_ALERT_MODE, "slots").commit();
        storeAlarm(stored, 7, now - 1000, now + 1_800_000L);

        assertTrue(fire(7).isEmpty());
        assertFalse(stored.contains("alarm_7"));
    }

    @Test
    public void aRebootRestoresTheAlarmsAheadAndDropsThePastOnes() throws Exception {
        // Alarm 1 still lies ahead; alarm 2 and its closure are already past.
        storeAlarm(stored, 1, now + 3_600_000L, now + 5_400_000L);
        storeAlarm(stored, 2, now - 3_600_000L, now - 1_800_000L);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);

        // TIME_SET is sent straight to BootReceiver; the missing job 2001 afterwards shows this
        // action is ignored.
        context.sendBroadcast(new Intent("android.intent.action.TIME_SET").setClass(context, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(jobs).getPendingJob(2001));

        // An implicit broadcast, so it reaches whichever receivers the manifest registers for
        // boot.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring finishes off the main thread. This waits up to 200 × 20 ms for alarm 2 to go
        // and an alarm to be scheduled.
        for (int wait = 0; wait < 200 && (stored.contains("alarm_2")
                || shadowOf(alarms).getScheduledAlarms().isEmpty()); wait++) {
            Thread.sleep(20);
        }
        assertFalse(stored.contains("alarm_2"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The restored alarm keeps its stored trigger time, not a recomputed one.
        assertEquals(now + 3_600_000L, shadowOf(alarms).getScheduledAlarms().get(0).triggerAtTime);
        // A boot schedules both the periodic job 2001 and job 2002, the one ClosureSyncReceiver
        // also requests.
        assertNotNull(shadowOf(jobs).getPendingJob(2001));
        assertNotNull(shadowOf(jobs).getPendingJob(2002));
    }

    @Test
    public void theOldPeriodicAlarmAsksForASync() {
        context.sendBroadcast(new Intent(context, ClosureSyncReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(2002));
    }
}
