/*
 * Fills Robolectric's media store through AndroidSystem and checks what MediaReaderController,
 * MediaReader and MediaListController read from it. Listings come back as JSON arrays of
 * VrMediaBean, which parse turns into lists. Each row's date added is the seconds value given to
 * addMedia, and rows whose file was removed are dropped. getZipFile is checked through the archive
 * it leaves behind: one JPEG thumbnail per video plus a JSON index, all under CalfCover/.
 */
package com.tortavio.vr.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.brarofen.vr.example.AndroidSystem;
import com.google.gson.Gson;
import com.tortavio.vr.model.VrMediaBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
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
    public void setUp() {
        AndroidSystem.startMediaStore();
    }

    /**
     * addedSeconds becomes the row's date added, which the ordering tests use to fix the order.
     */
    private Uri addMedia(String name, long addedSeconds) throws IOException {
        return AndroidSystem.saveToGallery(context, name, addedSeconds);
    }

    /**
     * This is where the test expects a saved item's file to live, under the app's external DCIM
     * folder.
     */
    private File file(String name) {
        return new File(context.getExternalFilesDir("DCIM"), name);
    }

    private static List<VrMediaBean> parse(String json) {
        return Arrays.asList(new Gson().fromJson(json, VrMediaBean[].class));
    }

    @Test
    public void listsTheStoresRowsAsJson() throws IOException {
        Uri photo = addMedia("photo.png", 200);
        Uri video = addMedia("clip.mp4", 100);

        VrMediaBean image = parse(controller.getAllImage()).get(0);
        assertEquals(photo.toString(), image.getUrl());
        // The id is the URI's last path segment, and the size is read from the file on disk.
        assertEquals(photo.getLastPathSegment(), image.getId());
        assertEquals("photo.png", image.getName());
        assertEquals(file("photo.png").getAbsolutePath(), image.getPath());
        assertEquals(new File(image.getPath()).length(), image.getSize());
        // 320 x 240 here, and the 12,000 ms duration below, are the values the test expects
        // saveToGallery's media to carry.
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        assertEquals(200, image.getAddDate());

        VrMediaBean clip = parse(controller.getAllVideo()).get(0);
        assertEquals(video.toString(), clip.getUrl());
        assertEquals(VrMediaBean.MediaType.VIDEO, clip.getMediaType());
        assertEquals(12000, clip.getDuration());

        List<VrMediaBean> albums = parse(controller.getAlbums());
        // Albums mix both kinds oldest first: the video added at 100 comes before the photo added
        // at 200.
        assertEquals(Arrays.asList(video.toString(), photo.toString()),
                Arrays.asList(albums.get(0).getUrl(), albums.get(1).getUrl()));
    }

    @Test
    public void getAlbumsIsOldestFirstAcrossImagesAndVideos() throws IOException {
        addMedia("b.png", 300);
        addMedia("a.mp4", 100);
        addMedia("c.png", 200);
        addMedia("d.mp4", 400);

        List<String> names = new ArrayList<>();
        for (VrMediaBean bean : parse(controller.getAlbums())) {
            names.add(bean.getName());
        }
        // The order follows the added seconds 100, 200, 300 and 400, not the name or the kind.
        assertEquals(Arrays.asList("a.mp4", "c.png", "b.png", "d.mp4"), names);
    }

    @Test
    public void anImageWhoseFileIsGoneIsLeftOut() throws IOException {
        addMedia("kept.png", 100);
        addMedia("gone.png", 200);
        // The row stays in the store, but with its file gone the listing skips it.
        assertTrue(file("gone.png").delete());

        List<VrMediaBean> images = parse(controller.getAllImage());
        assertEquals(1, images.size());
        assertEquals("kept.png", images.get(0).getName());
    }

    @Test
    public void thumbnailsAreJpegAndEmptyForAnUnknownUrl() throws IOException {
        byte[] image = controller.getImageThumbnail(addMedia("photo.png", 1).toString());
        byte[] video = controller.getImageThumbnail(addMedia("clip.mp4", 2).toString());

        // 0xFF 0xD8 is the JPEG start-of-image marker, so both the image and the video give a JPEG
        // thumbnail.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(video, 2));
        // An id with no row yields an empty array rather than null or an exception.
        assertEquals(0, controller.getImageThumbnail(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/999").length);
    }

    @Test
    public void deleteRemovesOneRowOrAList() throws IOException {
        addMedia("a.png", 1);
        addMedia("b.png", 2);
        addMedia("c.mp4", 3);
        // The list is taken once, so the later deletes use beans from before any removal.
        List<VrMediaBean> all = MediaReader.INSTANCE.getAllMedia(context);

        MediaReader.INSTANCE.delete(context, all.get(0));
        assertEquals(2, MediaReader.INSTANCE.getAllMedia(context).size());
        // subList(1, 3) holds the second and third items, which empties the store.
        MediaReader.INSTANCE.delete(context, all.subList(1, 3));
        assertTrue(MediaReader.INSTANCE.getAllMedia(context).isEmpty());
    }

    @Test
    public void getZipFileArchivesEachVideosThumbnailAndTheIndex() throws Exception {
        Uri first = addMedia("a.mp4", 1);
        Uri second = addMedia("b.mp4", 2);
        addMedia("photo.png", 3);
        MediaListController media = MediaListController.getInstance(context);
        media.getBaseFile().mkdirs();
        // The stale file shows that getZipFile clears the base folder before writing fresh
        // thumbnails.
        File stale = new File(media.getBaseFile(), "old.jpg");
        assertTrue(stale.createNewFile());

        // getZipFile returns a reactive stream; blockingSubscribe waits until the archive is
        // written.
        media.getZipFile().blockingSubscribe();

        assertFalse(stale.exists());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(media.getOutFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
            String json = new String(zip.getInputStream(zip.getEntry("CalfCover/json")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The index lists the two videos only; the photo is not in it.
            assertEquals(2, parse(json).size());
        }
        // The test does not depend on entry order, so the names are sorted before comparing.
        entries.sort(null);
        // Thumbnails are named by each video's id with a .jpg suffix.
        assertEquals(Arrays.asList("CalfCover/" + first.getLastPathSegment() + ".jpg",
                "CalfCover/" + second.getLastPathSegment() + ".jpg", "CalfCover/json"), entries);
    }
}
