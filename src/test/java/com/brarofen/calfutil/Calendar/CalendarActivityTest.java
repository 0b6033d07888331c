/*
 * Checks CalendarActivity against Robolectric's recording content resolver: each test calls the
 * add, delete or permission methods and then reads back the insert and delete statements the
 * shadow resolver kept. setUp prepares a writable calendar with id 7 before each test, and the
 * assertions expect events filed under that id, each followed by a reminder insert.
 */
package com.brarofen.calfutil.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.provider.CalendarContract;

import com.brarofen.vr.example.AndroidSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and a fresh
     * resolver history.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CalendarActivity calendar = new CalendarActivity(activity);

    @Before
    public void setUp() {
        AndroidSystem.writableCalendar(activity, 7);
    }

    /**
     * Inserts come back in call order, so index 0 is the event and index 1 is its reminder.
     */
    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(activity.getContentResolver()).getInsertStatements();
    }

    @Test
    public void addCalendarEventInsertsADailyEventAndItsReminder() {
        long id = calendar.AddCalendarEvent("Meeting", "Review", "Room 3", 1000L, 2000L);

        ContentValues event = inserts().get(0).getContentValues();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts().get(0).getUri());
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Meeting", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Review", event.getAsString(CalendarContract.Events.DESCRIPTION));
        assertEquals("Room 3", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(1000L, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(2000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
        assertEquals(TimeZone.getDefault().getID(), event.getAsString(CalendarContract.Events.EVENT_TIMEZONE));
        // Under the iCalendar recurrence rule, the event repeats every day for 150 occurrences
        // rather than happening once.
        assertEquals("FREQ=DAILY;COUNT=150", event.getAsString(CalendarContract.Events.RRULE));

        ContentValues reminder = inserts().get(1).getContentValues();
        assertEquals(CalendarContract.Reminders.CONTENT_URI, inserts().get(1).getUri());
        // The reminder is tied to the event by the id that AddCalendarEvent returned, and it fires
        // 0 minutes before the start.
        assertEquals(id, (long) reminder.getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(0, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));
    }

    @Test
    public void addEventsForNext5MonthsStartsAtNineTodayForOneHour() {
        // The start is today's date at 09:00:00 local time, checked field by field through a
        // Calendar; the end is 3,600,000 ms, one hour, later.
        calendar.addEventsForNext5Months("Practice");

        ContentValues event = inserts().get(0).getContentValues();
        long start = event.getAsLong(CalendarContract.Events.DTSTART);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(start);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, begin.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, begin.get(Calendar.MINUTE));
        assertEquals(0, begin.get(Calendar.SECOND));
        assertEquals(start + 3600_000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
    }

    @Test
    public void permissionIsReportedOnlyOnceGranted() {
        // Robolectric grants no permissions by default, so the check stays false until both
        // calendar permissions are granted.
        assertFalse(calendar.IsHaveCalendarPermission());
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        assertTrue(calendar.IsHaveCalendarPermission());
    }

    @Test
    public void deleteRemovesTheEventById() {
        long id = calendar.AddCalendarEvent("Meeting", "", "", 1000L, 2000L);
        calendar.deleteCalendarEvent(id);

        // Deleting by id goes through the events URI; the test checks only which URI was recorded,
        // not its selection.
        assertEquals(CalendarContract.Events.CONTENT_URI,
                shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void withoutAnActivityOrAWritableCalendarNothingIsAdded() {
        // A null activity makes AddCalendarEvent return -1 rather than throw.
        assertEquals(-1, new CalendarActivity(null).AddCalendarEvent("Meeting", "", "", 1000L, 2000L));
        // An empty cursor for the calendars URI means no calendar can be found, which also gives
        // -1, and neither case inserts anything.
        shadowOf(activity.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new RoboCursor());
        assertEquals(-1, calendar.AddCalendarEvent("Meeting", "", "", 1000L, 2000L));
        assertTrue(inserts().isEmpty());
    }
}
