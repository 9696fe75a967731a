/*
 * Hosts the Capacitor web app and wires it to native notifications and closure syncing. The
 * notification bridge is attached to the WebView before the bridge loads content. onCreate creates
 * the notification channel, asks for notification permission on Android 13+, and schedules the
 * periodic sync. Every resume starts an immediate sync.
 */
package com.obtebex.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Identifies this request in the permission result callback.
     */
    private static final int NOTIF_PERMISSION_CODE = 101;

    @Override
    protected void load() {
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        if (webView != null) {
            // Installed before super.load(), so the bridge is on the WebView before the web
            // content starts loading.
            new NativeNotificationBridge(this).install(webView);
        }
        super.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crée le canal de notification (requis Android 8+)
        NotificationReceiver.createNotificationChannel(this);

        // Demande la permission POST_NOTIFICATIONS (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIF_PERMISSION_CODE);
            }
        }

        // Planifie la vérification API périodique toutes les 4h
        ClosureSyncService.schedulePeriodicSync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resynchronise à chaque retour au premier plan.
        ClosureSyncService.syncClosures(this);
    }
}
