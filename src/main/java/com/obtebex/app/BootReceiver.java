/*
 * Handles boot-completed, package-replaced and quick-boot broadcasts by recreating the
 * notification channel and handing scheduling, alarm restoring and a sync request to
 * ClosureSyncService. Any other action, or a null intent, returns without doing anything.
 */
package com.obtebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }
        NotificationReceiver.createNotificationChannel(context);
        ClosureSyncService.schedulePeriodicSync(context);
        // goAsync keeps the broadcast open after onReceive returns, until restoreAlarms invokes
        // result::finish, which must happen once.
        PendingResult result = goAsync();
        ClosureSyncService.restoreAlarms(context, result::finish);
        ClosureSyncService.requestBackgroundSync(context);
    }
}
