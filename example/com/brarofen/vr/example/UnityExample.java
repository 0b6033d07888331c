package com.brarofen.vr.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.brarofen.calfutil.Calendar.CalendarActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part: calls each plug-in as the app's C# scripts do, and prints what comes back. Robolectric
 * plays Android. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityExample {

    private int unityMessagesShown;

    /** The Activity that Unity runs in. */
    private Activity unityActivity() {
        unityMessagesShown = 0;
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** Prints what Unity's objects received since the last call. */
    private void printUnityMessages() {
        java.util.List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; unityMessagesShown < items.size(); unityMessagesShown++) {
            print("  Unity <- " + items.get(unityMessagesShown).msg);
        }
    }

    @Test
    public void a_calendar() {
        print("== Calendar ==");
        Activity activity = unityActivity();
        CalendarActivity calendar = new CalendarActivity(activity);
        print("IsHaveCalendarPermission: " + calendar.IsHaveCalendarPermission());
        calendar.RequestCalendarPermissions();
        print("RequestCalendarPermissions asked Android for: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The user allows it.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        print("IsHaveCalendarPermission: " + calendar.IsHaveCalendarPermission());
        long start = System.currentTimeMillis() + 3600_000L;
        long meeting = calendar.AddCalendarEvent("VR meeting", "Weekly review", "Room 3", start, start + 1800_000L);
        print("AddCalendarEvent: " + meeting);
        long daily = calendar.addEventsForNext5Months("Daily practice");
        print("addEventsForNext5Months: " + daily);
        calendar.deleteCalendarEvent(meeting);
        print("deleteCalendarEvent(" + meeting + "): rows deleted "
                + shadowOf(activity.getContentResolver()).getDeletedUris().size());
    }
}
