/*
 * Handles the periodic sync alarm by logging it and requesting a background sync with the
 * application context.
 */
package com.obtebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClosureSyncReceiver extends BroadcastReceiver {
    private static final String TAG = "ClosureSyncReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Réception de l'alarme périodique de synchronisation");
        ClosureSyncService.requestBackgroundSync(context.getApplicationContext());
    }
}
