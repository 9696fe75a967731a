/*
 * Fetches the Bordeaux Métropole open-data forecast of Pont Chaban closures and turns each
 * upcoming closure into local alarms at fixed lead times. The alarms are stored as JSON in the
 * ALARMS preferences and fire as AlarmManager broadcasts to NotificationReceiver. Sync runs,
 * preference saves and restores all go through the single WORKER thread, so they never overlap.
 * ALARM_LOCK keeps reconcile, consumeAlarm and filterStoredAlarms from editing stored alarms at
 * the same time. A sync downloads every page before touching storage, then schedules the new
 * alarms, commits them, and only then cancels stale ones. JobScheduler jobs for
 * ClosureSyncJobService trigger syncs in the background.
 */
package com.obtebex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClosureSyncService {
    /**
     * Preferences file with one JSON string per pending alarm, stored under the key "alarm_"
     * followed by the numeric notification id.
     */
    static final String ALARMS = "pont_chaban_alarms";
    /**
     * User settings file holding the slot JSON, the alert mode ("all" or "slots") and
     * last_sync_time.
     */
    public static final String PREFS_NAME = "pont_chaban_prefs";
    public static final String KEY_USER_SLOTS = "user_slots";
    public static final String KEY_ALERT_MODE = "alert_mode";
    private static final String TAG = "ObteBexSync";
    public static final int JOB_ID = 2001;
    /**
     * A separate id lets a one-off request coexist with the periodic job instead of replacing it.
     */
    private static final int IMMEDIATE_JOB_ID = 2002;
    /**
     * The URL ends in "offset=" so the pagination offset can be appended directly, followed by the
     * where filter. A fixed sort order on date, closing time and boat keeps page boundaries
     * consistent between requests.
     */
    private static final String API_URL =
        "https://opendata.bordeaux-metropole.fr/api/explore/v2.1/catalog/datasets/previsions_pont_chaban/records"
        + "?limit=100&order_by=date_passage%20ASC%2Cfermeture_a_la_circulation%20ASC%2Cbateau%20ASC&offset=";

    /**
     * Single thread: a save queued behind a running sync waits for it, so preference writes and
     * reconciliation happen strictly in submission order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Object ALARM_LOCK = new Object();

    /**
     * Called on the WORKER thread, not the caller's thread.
     */
    public interface Completion {
        void complete(boolean success);
    }

    /**
     * The period is 4 × 60 × 60 × 1000 = 14,400,000 ms, and setPersisted keeps the job across
     * reboots. Scheduling again with the same JOB_ID replaces the existing job.
     */
    public static void schedulePeriodicSync(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            int result = scheduler.schedule(new JobInfo.Builder(
                JOB_ID, new ComponentName(context, ClosureSyncJobService.class)
            ).setPeriodic(4L * 60L * 60L * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());
            if (result != JobScheduler.RESULT_SUCCESS) Log.w(TAG, "Planification périodique refusée");
        }
        // Désactive les réveils historiques : la seule surveillance est JobScheduler.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching broadcast exists, so nothing is created
        // just to be cancelled.
        PendingIntent legacy = PendingIntent.getBroadcast(
            context, 9001, new Intent(context, ClosureSyncReceiver.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null && legacy != null) {
            alarmManager.cancel(legacy);
            legacy.cancel();
        }
    }

    /**
     * A 1 ms minimum latency lets the job run as soon as any network is available. A second
     * request before it runs replaces the pending one, because both use IMMEDIATE_JOB_ID.
     */
    public static void requestBackgroundSync(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            int result = scheduler.schedule(new JobInfo.Builder(
                IMMEDIATE_JOB_ID, new ComponentName(context, ClosureSyncJobService.class)
            ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1L).build());
            if (result != JobScheduler.RESULT_SUCCESS) Log.w(TAG, "Synchronisation différée refusée");
        }
    }

    /**
     * Uses the application context so no Activity is held by the queued task. Cancelling the
     * returned Future with interruption makes synchronize stop at its next checkInterrupted call.
     */
    public static Future<?> syncClosures(Context context, Completion completion) {
        Context app = context.getApplicationContext();
        return WORKER.submit(() -> {
            boolean successful = synchronize(app);
            // N'enchaîne jamais une vérification de version alors que ce travail a reçu l'interruption.
            if (!Thread.currentThread().isInterrupted()) UpdateChecker.check(app);
            // The reported result reflects only synchronize, not the update check.
            if (completion != null) completion.complete(successful);
        });
    }

    public static void syncClosures(Context context) { syncClosures(context, null); }

    /** Valide, persiste les préférences puis resynchronise depuis le travail sérialisé. */
    public static void saveUserAlerts(Context context, String json, String mode, Completion completion) {
        // Validation runs on the caller's thread, so bad JSON or a bad mode throws
        // IllegalArgumentException before anything is queued. The parsed slots themselves are
        // discarded.
        parseSlots(json);
        if (!"all".equals(mode) && !"slots".equals(mode)) {
            throw new IllegalArgumentException("Mode invalide");
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            // commit is synchronous, so saved tells whether the write actually reached storage.
            boolean saved = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER_SLOTS, json).putString(KEY_ALERT_MODE, mode).commit();
            // Drops stored alarms that fall outside the new scope right away, without waiting for
            // the network fetch.
            if (saved) filterStoredAlarms(app);
            // The caller is answered before the network resync, whose outcome is not reported.
            if (completion != null) completion.complete(saved);
            if (saved) synchronize(app);
        });
    }

    /**
     * Accepts a non-null JSON array of at most 32,768 chars and 100 items. Each item needs an
     * integer days array with values 0–6, a boolean enabled, and start and end strings. Any
     * failure, including one from the Slot constructor, becomes IllegalArgumentException. Example:
     * days [1, 3] sets days[1] and days[3]; 2.5 fails because 2.5 != 2; a repeated day just sets
     * the same flag again.
     */
    static List<ClosureRules.Slot> parseSlots(String json) {
        try {
            if (json == null || json.length() > 32_768) {
                throw new IllegalArgumentException("Créneaux trop longs");
            }
            JSONArray source = new JSONArray(json);
            if (source.length() > 100) throw new IllegalArgumentException("Trop de créneaux");
            List<ClosureRules.Slot> slots = new ArrayList<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.getJSONObject(index);
                boolean[] days = new boolean[7];
                JSONArray rawDays = item.getJSONArray("days");
                for (int day = 0; day < rawDays.length(); day++) {
                    Object value = rawDays.get(day);
                    if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) {
                        throw new IllegalArgumentException("Jour invalide");
                    }
                    int current = ((Number) value).intValue();
                    if (current < 0 || current > 6) {
                        throw new IllegalArgumentException("Jour invalide");
                    }
                    days[current] = true;
                }
                slots.add(new ClosureRules.Slot(
                    item.getBoolean("enabled"), days,
                    item.getString("start"), item.getString("end")));
            }
            return slots;
        } catch (Exception error) {
            throw new IllegalArgumentException("Créneaux invalides", error);
        }
    }

    /**
     * Returns true only after reconcile and the timestamp write succeed. Every exception,
     * including interruption, is logged and gives false. A failure before reconcile leaves stored
     * alarms unchanged.
     */
    private static boolean synchronize(Context context) {
        try {
            JSONArray source = fetchAll();
            checkInterrupted();
            SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
            // Defaults to "all" when nothing was saved; an unknown stored mode aborts the whole
            // sync.
            String mode = preferences.getString(KEY_ALERT_MODE, "all");
            if (!"all".equals(mode) && !"slots".equals(mode)) {
                throw new IllegalArgumentException("Mode enregistré invalide");
            }
            List<ClosureRules.Slot> slots =
                parseSlots(preferences.getString(KEY_USER_SLOTS, "[]"));
            long now = System.currentTimeMillis();
            // Keyed by notification id; LinkedHashMap keeps feed order, and a repeated id keeps
            // the later row's payload.
            Map<Integer, JSONObject> desired = new LinkedHashMap<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject row = source.getJSONObject(index);
                String passageDate = row.getString("date_passage");
                String closingTime = row.getString("fermeture_a_la_circulation");
                // The feed is read under two spellings, trying the hyphenated one first. If
                // neither exists, getString throws and the whole sync fails.
                String reopeningTime = row.optString("re_ouverture_a_la_circulation", "");
                if (reopeningTime.isEmpty()) {
                    reopeningTime = row.getString("reouverture_a_la_circulation");
                }
                long closureMs = ClosureRules.date(passageDate, closingTime);
                long reopeningMs = ClosureRules.end(passageDate, closingTime, reopeningTime);
                // In "slots" mode, closures that do not match the user's slots are dropped; in
                // "all" mode every row is kept.
                if ("slots".equals(mode) && !ClosureRules.matches(closureMs, reopeningMs, slots)) continue;
                for (int minutesBefore : ClosureRules.DELAYS) {
                    long triggerTime = closureMs - minutesBefore * 60_000L;
                    // Lead times already passed are skipped. For a closure 90 minutes away, the
                    // 1440- and 120-minute triggers are in the past, while the 30-minute one is
                    // kept.
                    if (triggerTime <= now) continue;
                    // Identifiant stable dérivé de la minute de fermeture et du délai d'alerte.
                    long rawId = (closureMs / 60_000L) * 3L + (
                        minutesBefore == 30 ? 0L : minutesBefore == 120 ? 1L : 2L);
                    // The id must fit a positive int, which limits the closure minute to about
                    // 715,827,882 minutes after the epoch.
                    if (rawId <= 0L || rawId > Integer.MAX_VALUE) {
                        throw new IllegalArgumentException("Date hors plage");
                    }
                    int notificationId = (int) rawId;
                    // 1440 shows "24h", 120 shows "2h", and any other delay falls back to "30
                    // min".
                    String delay = minutesBefore == 1440 ? "24h"
                        : minutesBefore == 120 ? "2h" : "30 min";
                    // verifiedAt records when this payload was built from the feed; allowsDelivery
                    // later receives it together with the closure bounds.
                    desired.put(notificationId, new JSONObject()
                        .put("id", notificationId)
                        .put("triggerTimeMs", triggerTime)
                        .put("startMs", closureMs)
                        .put("endMs", reopeningMs)
                        .put("verifiedAt", now)
                        .put("title", "⚠️ Pont Chaban fermé dans " + delay)
                        .put("body", "Fermeture prévue de " + closingTime + " à " + reopeningTime
                            + " (" + row.optString("bateau", "Manœuvre / Bateau") + ")."));
                }
            }
            // Checked again so a cancelled job never starts editing alarms.
            checkInterrupted();
            reconcile(context, desired);
            // Written only on a successful sync; apply saves asynchronously.
            preferences.edit().putLong("last_sync_time", System.currentTimeMillis()).apply();
            return true;
        } catch (Exception error) {
            Log.w(TAG, "Synchronisation non finalisée", error);
            return false;
        }
    }

    /** Télécharge l'état complet du flux, page par page, avant toute réconciliation locale. */
    private static JSONArray fetchAll() throws Exception {
        JSONArray all = new JSONArray();
        ClosurePagination pagination = new ClosurePagination();
        // The filter starts one day back, using the time zone of ClosureRules' calendar, so
        // closures from the previous day still come back.
        Calendar start = ClosureRules.calendar(System.currentTimeMillis());
        start.add(Calendar.DATE, -1);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        formatter.setTimeZone(start.getTimeZone());
        String filter = "date_passage >= date'" + formatter.format(start.getTime()) + "'";
        String encodedFilter = URLEncoder.encode(filter, "UTF-8");
        while (true) {
            checkInterrupted();
            // Each page body is capped at 2 × 1024 × 1024 = 2,097,152 bytes.
            JSONObject page = readJson(
                API_URL + pagination.offset() + "&where=" + encodedFilter,
                2 * 1024 * 1024
            );
            // total_count must be an integral number: 12.0 passes, 12.5 or a missing value throws.
            Object rawTotal = page.get("total_count");
            if (!(rawTotal instanceof Number)) {
                throw new IllegalArgumentException("Décompte manquant");
            }
            int declaredTotal = ((Number) rawTotal).intValue();
            if (((Number) rawTotal).doubleValue() != declaredTotal) {
                throw new IllegalArgumentException("Décompte invalide");
            }
            JSONArray results = page.getJSONArray("results");
            // Each row gets a key of date|closing time|boat, with optString giving "" when the
            // boat is missing. The keys go to ClosurePagination along with the declared total.
            List<String> keys = new ArrayList<>();
            for (int index = 0; index < results.length(); index++) {
                JSONObject row = results.getJSONObject(index);
                keys.add(row.getString("date_passage") + "|"
                    + row.getString("fermeture_a_la_circulation") + "|" + row.optString("bateau"));
                all.put(row);
            }
            pagination.accept(declaredTotal, keys);
            // The loop's only exits are completion reported by pagination or an exception.
            if (pagination.isComplete()) return all;
        }
    }

    /**
     * Any status other than 200, including a 3xx since redirects are not followed, throws. Both
     * timeouts are 10 s. The size check runs before each write, so a body of exactly limit bytes
     * is accepted. Interruption is checked after every chunk read.
     */
    static JSONObject readJson(String url, int limit) throws Exception {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection();
        try {
            // N'accepte aucune redirection.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) throw new IOException("HTTP non 200");

            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkInterrupted();
                    if (output.size() + read > limit) throw new IOException("Réponse trop longue");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect();
        }
    }

    /**
     * Reads the interrupt flag without clearing it. The thrown exception is caught in synchronize,
     * which then returns false.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Travail arrêté");
    }

    /**
     * Schedules all desired alarms first, then rewrites storage, then cancels stale ids. A failure
     * while scheduling leaves both storage and the old alarms in place.
     */
    private static void reconcile(
        Context context, Map<Integer, JSONObject> desired
    ) throws Exception {
        synchronized (ALARM_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(
                ALARMS, Context.MODE_PRIVATE);
            // Planifie avant toute suppression d'entrée obsolète.
            for (JSONObject alarm : desired.values()) scheduleAlarm(context, alarm);
            // If interrupted here, the new alarms are already scheduled but storage and the old
            // alarms are untouched.
            checkInterrupted();

            List<Integer> stale = new ArrayList<>();
            SharedPreferences.Editor editor = preferences.edit();
            // The key suffix after "alarm_" is parsed as an int; a non-numeric suffix throws and
            // aborts reconcile.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!entry.getKey().startsWith("alarm_")) continue;
                int id = Integer.parseInt(entry.getKey().substring(6));
                if (!desired.containsKey(id)) {
                    stale.add(id);
                    editor.remove(entry.getKey());
                }
            }
            // Existing entries are overwritten with fresh payloads, so text and verifiedAt are
            // updated.
            for (Map.Entry<Integer, JSONObject> entry : desired.entrySet()) {
                editor.putString("alarm_" + entry.getKey(), entry.getValue().toString());
            }
            // Les annulations n'ont lieu qu'après une sauvegarde synchrone réussie.
            if (!editor.commit()) throw new IOException("Sauvegarde des alarmes impossible");
            for (int id : stale) cancelAlarm(context, id);
        }
    }

    /** Consomme une alarme déjà échue, quel que soit le délai de réveil. */
    static JSONObject consumeAlarm(Context context, int id) {
        // The entry is removed before the delivery check, so a payload is returned at most once.
        // It returns null if the entry is missing, still in the future, cannot be removed, is
        // unreadable, or is rejected by the current settings. The lock stops two receivers from
        // consuming the same id.
        synchronized (ALARM_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(
                ALARMS, Context.MODE_PRIVATE);
            String stored = preferences.getString("alarm_" + id, null);
            if (stored == null) return null;
            JSONObject alarm;
            boolean allowed;
            try {
                alarm = new JSONObject(stored);
                // Une alarme réinsérée ou recalée loin dans le futur ne doit pas être livrée ici.
                if (alarm.getLong("triggerTimeMs") > System.currentTimeMillis()) return null;
                if (!preferences.edit().remove("alarm_" + id).commit()) return null;
                // Even an alarm rejected here has already been deleted, so it is not offered
                // again.
                allowed = isAlarmAllowed(context, alarm);
            } catch (Exception error) {
                Log.w(TAG, "Alarme stockée invalide", error);
                return null;
            }
            return allowed ? alarm : null;
        }
    }

    /**
     * Reads the current mode and slots on every call. Any error, including unparseable stored
     * slots, returns false and suppresses delivery.
     */
    private static boolean isAlarmAllowed(Context context, JSONObject alarm) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
            return ClosureRules.allowsDelivery(
                alarm.getLong("startMs"), alarm.getLong("endMs"),
                alarm.getLong("verifiedAt"), System.currentTimeMillis(),
                preferences.getString(KEY_ALERT_MODE, "all"),
                parseSlots(preferences.getString(KEY_USER_SLOTS, "[]")));
        } catch (Exception error) {
            return false;
        }
    }

    /** Supprime immédiatement les alarmes ne respectant plus le périmètre enregistré. */
    private static void filterStoredAlarms(Context context) {
        // Each entry is handled on its own: a non-string value, bad JSON or a failed removal is
        // logged, and the loop moves on.
        synchronized (ALARM_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(
                ALARMS, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!entry.getKey().startsWith("alarm_")) continue;
                try {
                    JSONObject alarm = new JSONObject((String) entry.getValue());
                    if (!isAlarmAllowed(context, alarm)) {
                        // As in reconcile, the removal is committed before the system alarm is
                        // cancelled.
                        if (!preferences.edit().remove(entry.getKey()).commit()) {
                            throw new IOException("Sauvegarde impossible");
                        }
                        cancelAlarm(context, alarm.getInt("id"));
                    }
                } catch (Exception error) {
                    Log.w(TAG, "Filtrage d'alarme locale impossible", error);
                }
            }
        }
    }

    /**
     * The request code is the notification id, so the same id always resolves to the same
     * PendingIntent. Extras do not take part in Intent matching, so cancelAlarm finds it with a
     * null payload.
     */
    private static PendingIntent alarmIntent(
        Context context, int id, int flag, JSONObject payload
    ) throws Exception {
        Intent intent = new Intent(context, NotificationReceiver.class);
        if (payload != null) {
            intent.putExtra("notif_id", id)
                .putExtra("notif_title", payload.getString("title"))
                .putExtra("notif_body", payload.getString("body"));
        }
        return PendingIntent.getBroadcast(
            context, id, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an already scheduled id with the new payload.
     */
    private static void scheduleAlarm(Context context, JSONObject alarm)
        throws Exception {
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) throw new IllegalStateException("AlarmManager indisponible");
        PendingIntent pendingIntent = alarmIntent(
            context, alarm.getInt("id"), PendingIntent.FLAG_UPDATE_CURRENT, alarm);
        long triggerTimeMs = alarm.getLong("triggerTimeMs");
        try {
            // Depuis Android 12, l'autorisation peut être retirée dans les réglages système.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerTimeMs, pendingIntent);
                return;
            }
        } catch (SecurityException error) {
            Log.w(TAG, "Accès aux alarmes exactes révoqué");
        }
        // Reached both when exact alarms are not permitted and after a SecurityException; the
        // alarm then fires inexactly, still while idle.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, triggerTimeMs, pendingIntent);
    }

    /**
     * FLAG_NO_CREATE yields null when nothing was scheduled for this id, so cancelling an unknown
     * id does nothing. Otherwise both the alarm and the PendingIntent are cancelled.
     */
    private static void cancelAlarm(Context context, int id)
        throws Exception {
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) throw new IllegalStateException("AlarmManager indisponible");
        PendingIntent pendingIntent = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE, null);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /** Replanifie depuis une source persistante ce qu'un redémarrage a retiré. */
    static void restoreAlarms(Context context, Runnable completion) {
        // Runs on WORKER, so it waits behind any queued sync or save. Entries already due are
        // dropped rather than delivered. The finally block makes sure completion runs even if
        // reading the preferences fails.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                SharedPreferences preferences = app.getSharedPreferences(
                    ALARMS, Context.MODE_PRIVATE);
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    // Non-string values are skipped, because the cast below would fail on them.
                    if (!entry.getKey().startsWith("alarm_") || !(entry.getValue() instanceof String)) continue;
                    try {
                        JSONObject alarm = new JSONObject((String) entry.getValue());
                        if (alarm.getLong("triggerTimeMs") > System.currentTimeMillis()) {
                            scheduleAlarm(app, alarm);
                        } else {
                            preferences.edit().remove(entry.getKey()).apply();
                        }
                    } catch (Exception error) {
                        // Une entrée corrompue ne doit pas annuler les autres alarmes.
                        Log.w(TAG, "Restauration d'alarme impossible", error);
                    }
                }
            } finally {
                completion.run();
            }
        });
    }
}
