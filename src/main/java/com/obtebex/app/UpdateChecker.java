/*
 * Announces a newer app build. It reads the release JSON at RELEASE_URL and compares its
 * versionCode with the installed one. When the release is larger, it posts a notification whose
 * tap opens the checked APK address with ACTION_VIEW. ClosureRules.apkUri throws on addresses it
 * refuses, and that ends in the catch like any network or JSON error.
 */
package com.obtebex.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

final class UpdateChecker {
    private static final String TAG = "ObteBexUpdate";
    static final String RELEASE_URL = "https://" + ClosureRules.RELEASE_HOST + "/obtebex/release.json";
    // Alarm ids derive from closure minutes since 1970 and are far above this one.
    private static final int NOTIFICATION_ID = 1;

    /** Never throws: a failure, an older version or a refused address only shows nothing. */
    static void check(Context context) {
        try {
            JSONObject release = ClosureSyncService.readJson(RELEASE_URL, 16 * 1024);
            long installed = PackageInfoCompat.getLongVersionCode(
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            long version = release.getLong("versionCode");
            // Equal codes count as current; only a strictly larger versionCode is announced.
            if (version <= installed) return;
            Uri apk = Uri.parse(ClosureRules.apkUri(release.getString("url")).toString());
            // FLAG_UPDATE_CURRENT lets a later check replace the address held under request code
            // NOTIFICATION_ID.
            PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(Intent.ACTION_VIEW, apk),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationReceiver.show(context, NOTIFICATION_ID, "Nouvelle version disponible",
                "Touchez pour télécharger la version " + version + ".", open);
        } catch (Exception error) {
            Log.w(TAG, "Vérification de mise à jour impossible", error);
        }
    }
}
