package com.brarofen.vr.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.brarofen.calfutil.Calendar.CalendarActivity;
import com.brarofen.vr.host.MediaStoreProvider;
import com.tortavio.vr.controller.MediaListController;
import com.tortavio.vr.controller.MediaReaderController;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part: calls each plug-in as the app's C# scripts do, and prints what comes back. Robolectric
 * plays Android. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** Android's part: the media store provider, and a plug-in singleton left from the last part. */
    private static void startMediaStore() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Field instance = MediaListController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The device's camera: writes a file and puts it into the media store. */
    static String saveToGallery(Context context, String name, long addedSeconds) throws IOException {
        boolean video = name.endsWith(".mp4");
        File file = new File(context.getExternalFilesDir("DCIM"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (video) {
                out.write(("frames of " + name).repeat(2000).getBytes(StandardCharsets.UTF_8));
            } else {
                Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(200, 120, 40));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/png");
        values.put(MediaStore.MediaColumns.DATE_ADDED, addedSeconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, addedSeconds);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.WIDTH, video ? 1920 : 320);
        values.put(MediaStore.MediaColumns.HEIGHT, video ? 1080 : 240);
        values.put(MediaStore.MediaColumns.DURATION, video ? 12000 : 0);
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
    }

    @Test
    public void b_mediaLibrary() throws Exception {
        print("== Media library and thumbnail archive ==");
        Activity activity = unityActivity();
        startMediaStore();
        String photo = saveToGallery(activity, "sunrise.png", 1_700_000_300L);
        saveToGallery(activity, "beach.png", 1_700_000_100L);
        saveToGallery(activity, "concert.mp4", 1_700_000_200L);
        saveToGallery(activity, "skydive.mp4", 1_700_000_400L);

        MediaReaderController reader = new MediaReaderController(activity);
        print("getAlbums: " + reader.getAlbums());
        print("getImageThumbnail(" + photo + "): " + reader.getImageThumbnail(photo).length + " bytes of JPEG");
        MediaListController archive = MediaListController.getInstance(activity);
        archive.getZipFile().blockingSubscribe();
        try (ZipFile zip = new ZipFile(archive.getOutFile())) {
            print("getZipFile: " + archive.getOutFile().getName() + " holds "
                    + Collections.list(zip.entries()));
        }
    }
}
