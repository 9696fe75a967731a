/*
 * Starts MainActivity once under Robolectric and checks what its start does. It must install the
 * page bridge, load the asset page, request the notification permission and schedule the persisted
 * periodic job 2001. It must also cancel the ClosureSyncReceiver alarm set beforehand and create
 * the notification channel.
 */
package com.obtebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void openingTheAppInstallsTheBridgeLoadsThePageAndSchedulesTheSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Sets a ClosureSyncReceiver alarm under request code 9001. The empty alarm list checked
        // later shows the activity cancels it, which only works if the activity's PendingIntent
        // matches this one.
        alarms.set(AlarmManager.RTC_WAKEUP, 0, PendingIntent.getBroadcast(context, 9001,
            new Intent(context, ClosureSyncReceiver.class), PendingIntent.FLAG_IMMUTABLE));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeNotifications"));
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        // AssetManager.open throws if the page asset is absent, so this proves the loaded file
        // exists.
        activity.getAssets().open("public/index.html").close();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 101 is the request code the activity uses for the permission prompt.
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // 2001 is the periodic sync job; the boot test also expects it after a restart.
        JobInfo job = shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(2001);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNotNull(context.getSystemService(NotificationManager.class)
            .getNotificationChannel(NotificationReceiver.CHANNEL_ID));
    }
}
