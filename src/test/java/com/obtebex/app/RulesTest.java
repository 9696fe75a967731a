/*
 * Plain JUnit tests for pure rules that need no device. They cover ClosureRules' Paris-time
 * parsing, closures that run past midnight, slot matching, delivery conditions and accepted APK
 * addresses. They also cover ClosurePagination's page checks and ClosureSyncService.parseSlots'
 * validation. Day arrays are indexed 0 to 6, with 1 for Monday and 2 for Tuesday.
 */
package com.obtebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RulesTest {
    private static final long HOUR = 3_600_000L;
    private static final boolean[] MONDAY = {false, true, false, false, false, false, false};
    private static final boolean[] TUESDAY = {false, false, true, false, false, false, false};

    @Test
    public void timesAndDatesAreReadInParisTime() {
        // 7 × 60 + 30 = 450 minutes after midnight.
        assertEquals(450, ClosureRules.minutes("07:30"));
        // The hour must have two digits, and 24:00 is out of range rather than midnight.
        assertThrows(IllegalArgumentException.class, () -> ClosureRules.minutes("7:30"));
        assertThrows(IllegalArgumentException.class, () -> ClosureRules.minutes("24:00"));
        // 2024-07-01 10:00 in Paris (summer time) is 08:00 UTC.
        assertEquals(1_719_820_800_000L, ClosureRules.date("2024-07-01", "10:00"));
        // An impossible date is refused rather than rolled over into March.
        assertThrows(IllegalArgumentException.class, () -> ClosureRules.date("2024-02-30", "10:00"));
        assertThrows(IllegalArgumentException.class, () -> ClosureRules.date("2024-7-01", "10:00"));
    }

    @Test
    public void aClosureEndingBeforeItsStartEndsTheNextDay() {
        // 06:00 lies before 22:00, so the end moves to the next day. 23:00 stays on the same day.
        assertEquals(ClosureRules.date("2025-01-01", "06:00"), ClosureRules.end("2024-12-31", "22:00", "06:00"));
        assertEquals(ClosureRules.date("2024-12-31", "23:00"), ClosureRules.end("2024-12-31", "22:00", "23:00"));
        // Equal start and end times are refused rather than read as a 24-hour closure.
        assertThrows(IllegalArgumentException.class, () -> ClosureRules.end("2024-12-31", "22:00", "22:00"));
    }

    @Test
    public void slotsMatchOverlappingClosuresOnly() {
        // 2024-07-02 is a Tuesday.
        long tuesdayTwo = ClosureRules.date("2024-07-02", "02:00");
        List<ClosureRules.Slot> mondayNight =
            Collections.singletonList(new ClosureRules.Slot(true, MONDAY, "22:00", "06:00"));
        // A slot that crosses midnight belongs to the day it starts, so Monday 22:00–06:00 covers
        // Tuesday 02:00.
        assertTrue(ClosureRules.matches(tuesdayTwo, tuesdayTwo + HOUR, mondayNight));
        // A disabled slot never matches, even over the same hours.
        assertFalse(ClosureRules.matches(tuesdayTwo, tuesdayTwo + HOUR,
            Collections.singletonList(new ClosureRules.Slot(false, MONDAY, "22:00", "06:00"))));

        long tuesdayNine = ClosureRules.date("2024-07-02", "09:00");
        ClosureRules.Slot morning = new ClosureRules.Slot(true, TUESDAY, "07:30", "09:00");
        // A closure starting exactly when the slot ends does not overlap it; one starting a minute
        // earlier does.
        assertFalse(ClosureRules.matches(tuesdayNine, tuesdayNine + HOUR, Arrays.asList(morning)));
        assertTrue(ClosureRules.matches(tuesdayNine - 60_000L, tuesdayNine + HOUR, Arrays.asList(morning)));
        // This closure starts Wednesday at 08:59, and the Tuesday-only slot does not apply on
        // Wednesday.
        assertFalse(ClosureRules.matches(tuesdayNine + 24 * HOUR - 60_000L, tuesdayNine + 25 * HOUR,
            Arrays.asList(morning)));
        // A slot with equal start and end is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new ClosureRules.Slot(true, MONDAY, "08:00", "08:00"));
    }

    @Test
    public void deliveryNeedsFreshDataAClosureAheadAndAKnownMode() {
        long now = System.currentTimeMillis();
        List<ClosureRules.Slot> none = Collections.emptyList();
        // Arguments are closure start, closure end, verification time, now, mode and slots. A
        // check made an hour ago with the closure an hour ahead in all mode is allowed.
        assertTrue(ClosureRules.allowsDelivery(now + HOUR, now + 2 * HOUR, now - HOUR, now, "all", none));
        // Each line changes one thing from the allowed case: a 25-hour-old check, a check in the
        // future, a start already past, slots mode with no slots, and an unknown mode.
        assertFalse(ClosureRules.allowsDelivery(now + HOUR, now + 2 * HOUR, now - 25 * HOUR, now, "all", none));
        assertFalse(ClosureRules.allowsDelivery(now + HOUR, now + 2 * HOUR, now + 1, now, "all", none));
        assertFalse(ClosureRules.allowsDelivery(now - 1, now + HOUR, now - HOUR, now, "all", none));
        assertFalse(ClosureRules.allowsDelivery(now + HOUR, now + 2 * HOUR, now - HOUR, now, "slots", none));
        assertFalse(ClosureRules.allowsDelivery(now + HOUR, now + 2 * HOUR, now - HOUR, now, "tout", none));
    }

    @Test
    public void onlyHttpsApkAddressesOnTheReleaseHostAreAccepted() {
        // An explicit port 443 is accepted, and the returned URI gives the path.
        assertEquals("/app-2.apk", ClosureRules.apkUri("https://releases.example:443/app-2.apk").getPath());
        // Each address is refused for a single reason: the http scheme, another host, another
        // port, user info, a fragment, a non-.apk path, or an unencoded space.
        for (String refused : new String[] {"http://releases.example/app.apk", "https://example.org/app.apk",
                "https://releases.example:8443/app.apk", "https://user@releases.example/app.apk",
                "https://releases.example/app.apk#x", "https://releases.example/app.zip", "https://releases.example/a b.apk"}) {
            // The address is the assertion message, so a failure names it.
            assertThrows(refused, IllegalArgumentException.class, () -> ClosureRules.apkUri(refused));
        }
    }

    @Test
    public void paginationRefusesShortPagesChangingTotalsAndRepeatedRows() {
        ClosurePagination pages = new ClosurePagination();
        // With a total of 101, the first page of 100 ids moves the offset to 100, and a final page
        // of 1 completes it.
        pages.accept(101, ids(0, 100));
        assertEquals(100, pages.offset());
        assertFalse(pages.isComplete());
        pages.accept(101, ids(100, 101));
        assertTrue(pages.isComplete());

        // A first page of 99 out of 101 is refused as short.
        assertThrows(IllegalArgumentException.class, () -> new ClosurePagination().accept(101, ids(0, 99)));
        ClosurePagination changing = new ClosurePagination();
        changing.accept(150, ids(0, 100));
        // A total that changes between pages, 150 then 151, is refused.
        assertThrows(IllegalArgumentException.class, () -> changing.accept(151, ids(100, 151)));
        ClosurePagination repeated = new ClosurePagination();
        repeated.accept(150, ids(0, 100));
        // A second page starting at row 99 repeats a row already seen and is refused.
        assertThrows(IllegalArgumentException.class, () -> repeated.accept(150, ids(99, 149)));
    }

    private static List<String> ids(int from, int to) {
        String[] ids = new String[to - from];
        for (int index = from; index < to; index++) ids[index - from] = "row " + index;
        return Arrays.asList(ids);
    }

    @Test
    public void slotsMustHoldWholeDaysValidTimesAndAtMostAHundredEntries() {
        // 2.0 counts as the whole day 2 and a repeated day is accepted; end 06:00 gives 360
        // minutes.
        List<ClosureRules.Slot> slots = ClosureSyncService.parseSlots(
            "[{\"enabled\":true,\"days\":[2.0,2],\"start\":\"22:00\",\"end\":\"06:00\"}]");
        assertTrue(slots.get(0).days[2] && !slots.get(0).days[1]);
        assertEquals(360, slots.get(0).end);
        StringBuilder tooMany = new StringBuilder("[");
        // 101 entries is one over the limit of 100.
        for (int index = 0; index < 101; index++) {
            tooMany.append(index == 0 ? "" : ",").append("{\"enabled\":true,\"days\":[1],\"start\":\"07:30\",\"end\":\"09:00\"}");
        }
        // Refused in turn: null, too many entries, a fractional day, a negative day, a one-digit
        // hour, and a missing end.
        for (String refused : new String[] {null, tooMany.append(']').toString(),
                "[{\"enabled\":true,\"days\":[2.5],\"start\":\"07:30\",\"end\":\"09:00\"}]",
                "[{\"enabled\":true,\"days\":[-1],\"start\":\"07:30\",\"end\":\"09:00\"}]",
                "[{\"enabled\":true,\"days\":[1],\"start\":\"7:30\",\"end\":\"09:00\"}]",
                "[{\"enabled\":true,\"days\":[1],\"start\":\"07:30\"}]"}) {
            assertThrows(IllegalArgumentException.class, () -> ClosureSyncService.parseSlots(refused));
        }
    }
}
