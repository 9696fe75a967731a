/*
 * Runs ClosureSyncJobService under Robolectric against StandInServer. Each test fills the feed
 * with one-hour closures written in Paris time, runs the job alone and waits for it to finish. It
 * then checks the alarms kept in the ALARMS preferences and those the AlarmManager shadow holds.
 * stopServer closes the server after each test so the next one can bind the same port again.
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

import com.obtebex.stubs.StandInServer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class ClosureSyncJobServiceTest {
    private static final long HOUR = 3_600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = context.getSharedPreferences(ClosureSyncService.ALARMS, 0);
    private StandInServer server;

    @After
    public void stopServer() {
        // The failure test builds no server, so this stays null there and the job finds no feed at
        // all.
        if (server != null) server.close();
    }

    /** Formats an instant in Paris time, as the feed writes its dates and times. */
    private static String paris(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return format.format(time);
    }

    /** Adds a one-hour closure starting at start and returns its start as the app parses it. */
    static long addClosure(StandInServer server, long start, String boat) throws Exception {
        String day = paris("yyyy-MM-dd", start);
        server.addRow(day, paris("HH:mm", start), paris("HH:mm", start + HOUR), boat);
        // HH:mm drops seconds, so the value returned is start cut to its whole minute. That is the
        // instant the app stores, not start itself.
        return ClosureRules.date(day, paris("HH:mm", start));
    }

    /** Robolectric runs no jobs and has no JobParameters: the service only uses them as a key. */
    private ShadowJobService runJob() throws Exception {
        ClosureSyncJobService service = Robolectric.setupService(ClosureSyncJobService.class);
        assertTrue(service.onStartJob(null));
        ShadowJobService job = shadowOf(service);
        // Waits at most 600 × 50 ms, 30 seconds, idling the main looper each round so work posted
        // to it runs.
        for (int wait = 0; wait < 600 && !job.getIsJobFinished(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(job.getIsJobFinished());
        return job;
    }

    private int scheduled() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void syncPlansTheAlarmsStillAheadFromEveryPage() throws Exception {
        server = new StandInServer();
        long now = System.currentTimeMillis();
        addClosure(server, now - 20 * HOUR, "passé");
        long soon = addClosure(server, now + 90 * 60_000L, "bientôt");
        // With the past and soon rows this makes 102 rows, which the sync has to gather across
        // several pages.
        for (int index = 0; index < 100; index++) {
            addClosure(server, now + 25 * HOUR + index * 2 * HOUR, "bateau " + index);
        }

        assertFalse(runJob().getIsRescheduleNeeded());

        // 301 is three alarms for each of the 100 later closures plus one for soon; the closure 20
        // hours back adds none.
        assertEquals(301, stored.getAll().size());
        assertEquals(301, scheduled());
        // An id is the closure start in minutes since 1970, times 3, plus an index from 0 to 2. Of
        // soon's ids, index 0 is kept and 1 is not.
        assertTrue(stored.contains("alarm_" + (soon / 60_000L * 3)));
        assertFalse(stored.contains("alarm_" + (soon / 60_000L * 3 + 1)));
        assertTrue(context.getSharedPreferences(ClosureSyncService.PREFS_NAME, 0)
            .getLong("last_sync_time", 0) >= now);
    }

    @Test
    public void slotsModePlansOnlyClosuresInAnEnabledSlot() throws Exception {
        server = new StandInServer();
        long now = System.currentTimeMillis();
        // The slot covers inSlot's hour in Paris time on every day 0 to 6. The closure 40 hours
        // out starts 16 hours later in the day and misses it.
        long inSlot = addClosure(server, now + 30 * HOUR, "dans le créneau");
        addClosure(server, now + 40 * HOUR, "hors créneau");
        context.getSharedPreferences(ClosureSyncService.PREFS_NAME, 0).edit()
            .putString(ClosureSyncService.KEY_ALERT_MODE, "slots")
            .putString(ClosureSyncService.KEY_USER_SLOTS, "[{\"enabled\":true,\"days\":[0,1,2,3,4,5,6],"
                + "\"start\":\"" + paris("HH:mm", inSlot) + "\",\"end\":\"" + paris("HH:mm", inSlot + HOUR) + "\"}]")
            .commit();

        assertFalse(runJob().getIsRescheduleNeeded());

        // All three alarms belong to the in-slot closure, 30 hours ahead.
        assertEquals(3, scheduled());
        for (int delay = 0; delay < 3; delay++) {
            assertTrue(stored.contains("alarm_" + (inSlot / 60_000L * 3 + delay)));
        }
    }

    @Test
    public void failedSyncAsksForARescheduleAndKeepsTheStoredAlarms() throws Exception {
        // No server runs here, so the fetch fails and the hand-written alarm must survive
        // unchanged.
        stored.edit().putString("alarm_42", "{\"id\":42}").commit();

        assertTrue(runJob().getIsRescheduleNeeded());

        assertEquals("{\"id\":42}", stored.getString("alarm_42", null));
    }
}
