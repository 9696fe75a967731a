/*
 * Calls UpdateChecker.check against StandInServer's release path and reads back the posted
 * notifications. Notifications accumulate across checks, so the empty lists after the first two
 * calls mean neither was announced.
 */
package com.obtebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obtebex.stubs.StandInServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<Notification> check() {
        UpdateChecker.check(context);
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void onlyANewerVersionWithAnAcceptedAddressIsAnnounced() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // Version 2 is newer, but the http address is refused, so nothing is posted.
            server.release(2, "http://releases.example/app-2.apk");
            assertTrue(check().isEmpty());
            // Version 1 is not above the installed code, so it is ignored whatever its address.
            server.release(1, "https://releases.example/app-1.apk");
            assertTrue(check().isEmpty());

            server.release(2, "https://releases.example/app-2.apk");
            List<Notification> shown = check();
            assertEquals(1, shown.size());
            // The tap must open the checked https address with ACTION_VIEW.
            Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://releases.example/app-2.apk", open.getDataString());
        }
    }
}
