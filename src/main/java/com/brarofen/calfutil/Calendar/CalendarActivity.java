/*
 * Checks and requests calendar permissions for a Unity activity and writes to the device calendar
 * through the CalendarContract provider. AddCalendarEvent picks a writable calendar, inserts an
 * event that repeats daily 150 times, and attaches an on-time alert reminder.
 * addEventsForNext5Months calls it with a 9:00 to 10:00 slot starting today. The returned event id
 * is what deleteCalendarEvent takes to remove the event.
 */
package com.brarofen.calfutil.Calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarActivity {

    private static final int REQUEST_CALENDAR_PERMISSION = 1;
    private Activity unityActivity;

    public CalendarActivity(Activity unityActivity) {
        this.unityActivity = unityActivity;
    }

    /**
     * Asks only when one of the two is missing; the answer arrives asynchronously in the
     * activity's own permission callback under request code 1, so callers check again with
     * IsHaveCalendarPermission afterwards.
     */
    public void RequestCalendarPermissions() {
        if(unityActivity != null) {
            String[] permissions = {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            };
            if (!HasCalendarPermissions(permissions)) {
                ActivityCompat.requestPermissions(unityActivity, permissions, REQUEST_CALENDAR_PERMISSION);
            }
        }
    }


    public boolean IsHaveCalendarPermission(){
        String[] permissions = {
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
        };
        return HasCalendarPermissions(permissions);
    }

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public boolean HasCalendarPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(unityActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Times are epoch milliseconds. Returns the new event id, or -1 when there is no activity, no
     * calendar this app may write to, or the insert returns no URI.
     */
    public long AddCalendarEvent(String title, String description, String location, long startMillis, long endMillis) {
        if(unityActivity != null) {
            ContentResolver contentResolver = unityActivity.getContentResolver();
            ContentValues values = new ContentValues();
            // The device's primary calendar among those this app may add events to
            long calendarId = -1;
            // The cursor is closed by try-with-resources; a null cursor or no matching rows leaves
            // calendarId at -1.
            try (Cursor calendars = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                    CalendarContract.Calendars.IS_PRIMARY + " DESC")) {
                if (calendars != null && calendars.moveToFirst()) {
                    calendarId = calendars.getLong(0);
                }
            }
            if (calendarId == -1) {
                return -1;
            }
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            // The provider requires a time zone on every event; the device default makes the given
            // millis read as local times.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            // iCalendar rule: one occurrence a day from DTSTART, 150 in all, about five months,
            // which addEventsForNext5Months relies on.
            values.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=150");

            Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // Reminder
                Log.e("CJ", "AddCalendarEvent e");
                // The inserted event's URI ends with its new row id, which both the reminder and
                // the caller use.
                long eventId = Long.parseLong(uri.getLastPathSegment());
                Log.e("CJ", "AddCalendarEvent e" + eventId);

                ContentValues reminderValues = new ContentValues();
                // Links the reminder to the new event; the event id is returned whatever the
                // reminder insert yields.
                reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                Log.e("CJ", "AddCalendarEvent e2" + eventId);
                reminderValues.put(CalendarContract.Reminders.MINUTES, 0); // Remind at the time of the event
                reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                return eventId;
            }
            // Insert gave no URI, so there is no event id to return.
            return -1;
        }
        return -1;
    }


    /**
     * Example: called at 14:30, the start is today at 09:00:00 local time, already past, and the
     * end 3,600,000 ms later at 10:00, so the first occurrence is still today. Milliseconds are
     * not cleared and keep their current value.
     */
    public long addEventsForNext5Months(String title) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 9); // Set the event time to 9 AM
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.setTimeZone(TimeZone.getDefault());

        long startMillis = cal.getTimeInMillis();
        long endMillis = startMillis + 60 * 60 * 1000;

        return AddCalendarEvent(title, "", "", startMillis, endMillis);
    }

    /**
     * Deletes the one Events row with this id; for an event from AddCalendarEvent that row is the
     * whole daily series, so every occurrence goes. Without an activity nothing happens; zero
     * deleted rows, as for an unknown id, only logs an error.
     */
    public void deleteCalendarEvent(long eventID) {
        Log.d("CJ", "deleteCalendarEvent1" + eventID);
        if (unityActivity != null) {
            Log.d("CJ", "deleteCalendarEvent1" + eventID);
            ContentResolver cr = unityActivity.getContentResolver();
            Uri eventUri = CalendarContract.Events.CONTENT_URI;
            String selection = CalendarContract.Events._ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(eventID)};

            // Delete the event
            int rows = cr.delete(eventUri, selection, selectionArgs);
            if (rows > 0) {
                Log.d("CJ", "Deleted event with ID: " + eventID);
            } else {
                Log.e("CJ", "Failed to delete event with ID: " + eventID);
            }
        }
    }
}
