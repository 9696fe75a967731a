/*
 * Converts Paris-local dates and HH:mm times to epoch milliseconds, decides whether a closure may
 * be delivered, and checks APK download URIs. Delivery needs fetched data under a day old, a
 * future non-empty closure, and either mode "all" or mode "slots" with a weekly Slot that overlaps
 * the closure. Slot stores its bounds as minutes since midnight, and an end before the start means
 * the slot runs past midnight.
 */
package com.obtebex.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class ClosureRules {
    static final String RELEASE_HOST = "releases.example";
    /**
     * 24 h × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long MAX_DATA_AGE_MS = 24L * 60 * 60 * 1000;
    static final int[] DELAYS = {30, 120, 1440};
    /**
     * Every parse, format and calendar step uses this zone, so day boundaries are Paris ones.
     */
    private static final TimeZone PARIS = TimeZone.getTimeZone("Europe/Paris");

    static final class Slot {
        final boolean enabled;
        /**
         * Index 0 is Sunday, matching DAY_OF_WEEK - 1 in matches.
         */
        final boolean[] days;
        final int start;
        final int end;

        Slot(boolean enabled, boolean[] days, String start, String end) {
            if (days.length != 7) throw new IllegalArgumentException("Jours invalides");
            this.enabled = enabled;
            // The clone stops later changes to the caller's array from altering the slot.
            this.days = days.clone();
            this.start = minutes(start);
            this.end = minutes(end);
            if (this.start == this.end) throw new IllegalArgumentException("Créneau vide");
        }
    }

    /**
     * Only zero-padded 00:00 to 23:59 passes: "07:30" gives 450, while "7:30" or "24:00" throws.
     */
    static int minutes(String value) {
        if (value == null || !value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            throw new IllegalArgumentException("Heure invalide");
        }
        return Integer.parseInt(value.substring(0, 2)) * 60 + Integer.parseInt(value.substring(3));
    }

    static long date(String day, String time) {
        // The pattern checks shape only; the non-lenient parse below rejects values such as a day
        // beyond the month's length.
        if (day == null || !day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException("Date invalide");
        }
        // Called for its validation only; an invalid time throws before parsing.
        minutes(time);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        formatter.setTimeZone(PARIS);
        formatter.setLenient(false);
        String full = day + " " + time;
        ParsePosition position = new ParsePosition(0);
        Date parsed = formatter.parse(full, position);
        // The index check rejects input that parses but leaves characters unread.
        if (parsed == null || position.getIndex() != full.length()) {
            throw new IllegalArgumentException("Date ou heure Paris invalide");
        }
        return parsed.getTime();
    }

    /**
     * Returns the end instant of a closure; with start 22:00 and end 06:00 the end falls at 06:00
     * on the next Paris day.
     */
    static long end(String day, String startTime, String endTime) {
        long start = date(day, startTime);
        if (minutes(endTime) == minutes(startTime)) {
            throw new IllegalArgumentException("Fermeture vide");
        }
        // Une fin antérieure au début tombe le lendemain.
        if (minutes(endTime) < minutes(startTime)) {
            // The day is advanced through the calendar and formatted back, so month and year
            // rollovers are handled before date reparses it.
            Calendar nextDay = calendar(start);
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            SimpleDateFormat next = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            next.setTimeZone(PARIS);
            return date(next.format(nextDay.getTime()), endTime);
        }
        return date(day, endTime);
    }

    static Calendar calendar(long time) {
        Calendar result = Calendar.getInstance(PARIS, Locale.ROOT);
        result.setTimeInMillis(time);
        return result;
    }

    /**
     * Tests overlap on the half-open rule start < slot end and end > slot start, checking the day
     * before, the day of and the day after the closure start.
     */
    static boolean matches(long start, long end, List<Slot> slots) {
        Calendar day = calendar(start);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, -1);
        // Commence la veille pour couvrir un créneau nocturne commencé le jour précédent.
        for (int offset = 0; offset < 3; offset++, day.add(Calendar.DATE, 1)) {
            // DAY_OF_WEEK runs 1 to 7 from Sunday, so this gives 0 to 6.
            int weekday = day.get(Calendar.DAY_OF_WEEK) - 1;
            for (Slot slot : slots) {
                if (!slot.enabled || !slot.days[weekday]) continue;
                Calendar from = (Calendar) day.clone();
                from.set(Calendar.HOUR_OF_DAY, slot.start / 60);
                from.set(Calendar.MINUTE, slot.start % 60);
                Calendar to = (Calendar) day.clone();
                // For an overnight slot, say Monday 23:00 to 02:00, the end moves to Tuesday, so a
                // closure starting Tuesday 01:00 matches via the Monday pass.
                if (slot.end < slot.start) to.add(Calendar.DATE, 1);
                to.set(Calendar.HOUR_OF_DAY, slot.end / 60);
                to.set(Calendar.MINUTE, slot.end % 60);
                if (start < to.getTimeInMillis() && end > from.getTimeInMillis()) return true;
            }
        }
        return false;
    }

    static boolean allowsDelivery(long start, long end, long fetchedAt, long now,
            String mode, List<Slot> slots) {
        // Rejects a missing or future fetch time, data older than MAX_DATA_AGE_MS, a closure
        // already started, and an empty or reversed closure.
        if (fetchedAt <= 0 || fetchedAt > now || now - fetchedAt > MAX_DATA_AGE_MS
                || start <= now || end <= start) return false;
        // Any mode other than "all" or "slots" refuses delivery.
        return "all".equals(mode) || ("slots".equals(mode) && matches(start, end, slots));
    }

    static URI apkUri(String value) {
        try {
            URI uri = new URI(value);
            // Only https on exactly RELEASE_HOST, with no user info, no fragment, the default or
            // 443 port, and a path ending in .apk is kept; a query string is allowed.
            if (!"https".equals(uri.getScheme())
                    || !RELEASE_HOST.equals(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getFragment() != null
                    || uri.getRawPath() == null
                    || !uri.getRawPath().endsWith(".apk")) {
                throw new IllegalArgumentException("URL APK refusée");
            }
            return uri;
        } catch (URISyntaxException exception) {
            // Syntax errors are rethrown as IllegalArgumentException, so both kinds of rejection
            // reach the caller as one exception type.
            throw new IllegalArgumentException("URL APK invalide", exception);
        }
    }
}
