/*
 * Start (stubs/): launches MainActivity under Robolectric, Android's host on these machines, with
 * StandInServer serving a few closures of the coming days and a newer release, then prints what
 * the app shows and plans. Run with: mvn -q test -Dtest=StartApp
 */
package com.obtebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.webkit.WebView;

import com.obtebex.app.ClosureSyncService;
import com.obtebex.app.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        time.setTimeZone(day.getTimeZone());
        try (StandInServer server = new StandInServer()) {
            long now = System.currentTimeMillis();
            for (int index = 0; index < 3; index++) {
                long start = now + (index * 26L + 5) * 3_600_000L;
                server.addRow(day.format(start), time.format(start), time.format(start + 5_400_000L),
                    "Bateau de croisière " + (index + 1));
            }
            server.release(2, "https://releases.example/obtebex-2.apk");

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            NotificationManager notifications = activity.getSystemService(NotificationManager.class);
            for (int wait = 0; wait < 300 && shadowOf(notifications).size() == 0; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
            System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Permission demandée : "
                + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            System.out.println("Synchronisation périodique : "
                + shadowOf(activity.getSystemService(JobScheduler.class)).getPendingJob(ClosureSyncService.JOB_ID));
            for (ShadowAlarmManager.ScheduledAlarm alarm
                    : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                System.out.println("Alarme à " + new Date(alarm.triggerAtTime) + " : "
                    + shadowOf(alarm.operation).getSavedIntent().getStringExtra("notif_title"));
            }
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                System.out.println("Notification : " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + shown.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }
}
