/*
 * Turns a fired closure alarm into a visible notification. onReceive first asks
 * ClosureSyncService.consumeAlarm whether the stored alarm for the intent's notif_id may still be
 * shown, and only then posts the intent's title and body through show, which UpdateChecker also
 * uses. On Android 8 and later, createNotificationChannel must have run before anything is posted,
 * since every notification goes to CHANNEL_ID.
 */
package com.obtebex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "pont_chaban_alerts";

    /** Creating a channel that already exists only updates its name, so every start may call it. */
    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; before that the builder ignores the channel id, so
        // nothing is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Fermetures du pont Chaban", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which is passed on to consumeAlarm unchanged.
        int id = intent.getIntExtra("notif_id", -1);
        // consumeAlarm removes the stored alarm and returns null when it must not be shown.
        if (ClosureSyncService.consumeAlarm(context, id) == null) return;
        // Every alarm uses request code 0 and the same extra-less intent, so all of them share one
        // PendingIntent that just opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        show(context, id, intent.getStringExtra("notif_title"),
            intent.getStringExtra("notif_body"), open);
    }

    /** Posts on the app's channel a notification that goes away when touched. */
    static void show(Context context, int id, String title, String body, PendingIntent tap) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Posting again with an id that is already shown replaces that notification instead of
        // adding another.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build());
    }
}
