package com.tortavio.vr.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.brarofen.vr.host.MediaStoreProvider;
import com.google.gson.Gson;
import com.tortavio.vr.model.VrMediaBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaReaderController controller = new MediaReaderController(context);

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        resetSingleton(MediaListController.class, "instance");
    }

    /** Plug-in singletons outlive one test's Application under Robolectric. */
    static void resetSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Writes a file and puts it into the media store, as the device's camera would. */
    static Uri addMedia(Context context, boolean video, String name, long addedSeconds) throws IOException {
        File file = new File(context.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (video) {
                out.write(("video " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/png");
        values.put(MediaStore.MediaColumns.DATE_ADDED, addedSeconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, addedSeconds);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.WIDTH, 40);
        values.put(MediaStore.MediaColumns.HEIGHT, 30);
        values.put(MediaStore.MediaColumns.DURATION, video ? 5000 : 0);
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static List<VrMediaBean> parse(String json) {
        return Arrays.asList(new Gson().fromJson(json, VrMediaBean[].class));
    }

    @Test
    public void listsTheStoresRowsAsJson() throws IOException {
        Uri photo = addMedia(context, false, "photo.png", 200);
        Uri video = addMedia(context, true, "clip.mp4", 100);

        VrMediaBean image = parse(controller.getAllImage()).get(0);
        assertEquals(photo.toString(), image.getUrl());
        assertEquals(photo.getLastPathSegment(), image.getId());
        assertEquals("photo.png", image.getName());
        assertEquals(new File(context.getExternalFilesDir(null), "photo.png").getAbsolutePath(), image.getPath());
        assertEquals(new File(image.getPath()).length(), image.getSize());
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
        assertEquals(200, image.getAddDate());

        VrMediaBean clip = parse(controller.getAllVideo()).get(0);
        assertEquals(video.toString(), clip.getUrl());
        assertEquals(VrMediaBean.MediaType.VIDEO, clip.getMediaType());
        assertEquals(5000, clip.getDuration());

        List<VrMediaBean> albums = parse(controller.getAlbums());
        assertEquals(Arrays.asList(video.toString(), photo.toString()),
                Arrays.asList(albums.get(0).getUrl(), albums.get(1).getUrl()));
    }

    @Test
    public void getAlbumsIsOldestFirstAcrossImagesAndVideos() throws IOException {
        addMedia(context, false, "b.png", 300);
        addMedia(context, true, "a.mp4", 100);
        addMedia(context, false, "c.png", 200);
        addMedia(context, true, "d.mp4", 400);

        List<String> names = new ArrayList<>();
        for (VrMediaBean bean : parse(controller.getAlbums())) {
            names.add(bean.getName());
        }
        assertEquals(Arrays.asList("a.mp4", "c.png", "b.png", "d.mp4"), names);
    }

    @Test
    public void anImageWhoseFileIsGoneIsLeftOut() throws IOException {
        addMedia(context, false, "kept.png", 100);
        addMedia(context, false, "gone.png", 200);
        assertTrue(new File(context.getExternalFilesDir(null), "gone.png").delete());

        List<VrMediaBean> images = parse(controller.getAllImage());
        assertEquals(1, images.size());
        assertEquals("kept.png", images.get(0).getName());
    }

    @Test
    public void thumbnailsAreJpegAndEmptyForAnUnknownUrl() throws IOException {
        byte[] image = controller.getImageThumbnail(addMedia(context, false, "photo.png", 1).toString());
        byte[] video = controller.getImageThumbnail(addMedia(context, true, "clip.mp4", 2).toString());

        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(video, 2));
        assertEquals(0, controller.getImageThumbnail(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/999").length);
    }

    @Test
    public void deleteRemovesOneRowOrAList() throws IOException {
        addMedia(context, false, "a.png", 1);
        addMedia(context, false, "b.png", 2);
        addMedia(context, true, "c.mp4", 3);
        List<VrMediaBean> all = MediaReader.INSTANCE.getAllMedia(context);

        MediaReader.INSTANCE.delete(context, all.get(0));
        assertEquals(2, MediaReader.INSTANCE.getAllMedia(context).size());
        MediaReader.INSTANCE.delete(context, all.subList(1, 3));
        assertTrue(MediaReader.INSTANCE.getAllMedia(context).isEmpty());
    }

    @Test
    public void getZipFileArchivesEachVideosThumbnailAndTheIndex() throws Exception {
        Uri first = addMedia(context, true, "a.mp4", 1);
        Uri second = addMedia(context, true, "b.mp4", 2);
        addMedia(context, false, "photo.png", 3);
        MediaListController media = MediaListController.getInstance(context);
        media.getBaseFile().mkdirs();
        File stale = new File(media.getBaseFile(), "old.jpg");
        assertTrue(stale.createNewFile());

        media.getZipFile().blockingSubscribe();

        assertFalse(stale.exists());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(media.getOutFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
            String json = new String(zip.getInputStream(zip.getEntry("CalfCover/json")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertEquals(2, parse(json).size());
        }
        entries.sort(null);
        assertEquals(Arrays.asList("CalfCover/" + first.getLastPathSegment() + ".jpg",
                "CalfCover/" + second.getLastPathSegment() + ".jpg", "CalfCover/json"), entries);
    }
}
