/*
 * Drives UploadClient end to end against a local OssServer and the app's own storage, for the two
 * upload types the tests use: type 1 puts the file into a bucket under its key, and type 0 stores
 * it under its MD5 in the files dir. Every test records listener callbacks as strings in events.
 * Because callbacks arrive on other threads, outcome polls that list until a success or failure
 * string appears. The onProgress hook lets a test act from inside a progress callback, as the
 * pause test does.
 */
package com.brarofen.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarofen.uploader.bean.UploadInfo;
import com.brarofen.uploader.interf.OnUploadListener;
import com.brarofen.vr.host.OssServer;
import com.google.gson.Gson;
import com.tortavio.vr.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UploadClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks are added from upload threads while the test thread iterates, so a copy-on-write
     * list keeps iteration from failing mid-update.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private OssServer oss;
    private File file;

    private final OnUploadListener listener = new OnUploadListener() {
        @Override
        public void onStart() {
            events.add("onStart");
        }

        @Override
        public void onProgress(long currentSize, long totalSize) {
            events.add("onProgress " + currentSize + "/" + totalSize);
            onProgress.accept(currentSize);
        }

        @Override
        public void onSucceed(String result) {
            events.add("onSucceed " + result);
        }

        @Override
        public void onFailed() {
            events.add("onFailed");
        }
    };
    /**
     * The listener reads this field on each call, so a test can swap the hook while an upload is
     * running.
     */
    private Consumer<Long> onProgress = size -> { };

    @Before
    public void setUp() throws Exception {
        oss = new OssServer(new File(context.getCacheDir(), "oss"));
        oss.addAccount("key-id", "key-secret");
        file = new File(context.getFilesDir(), "clip.mp4");
        // A fixed seed gives the same 200,000 bytes on every run; the progress assertions expect
        // exactly that total.
        byte[] bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() {
        oss.close();
    }

    /**
     * Every field is valid, using the credentials the server was given and an expiration one hour
     * ahead, so each test can break just one field at a time.
     */
    private UploadInfo info() {
        UploadInfo info = new UploadInfo();
        info.setPath(file.getAbsolutePath());
        info.setAccessKeyId("key-id");
        info.setAccessKeySecret("key-secret");
        info.setSecurityToken("sts-token");
        info.setEndpoint(oss.endpoint());
        info.setBucket("calf-videos");
        info.setFileUri("uploads/clip.mp4");
        info.setVideoId("v-42");
        info.setExpiration(Instant.now().plusSeconds(3600).toString());
        return info;
    }

    private void upload(UploadInfo info, int type) {
        new UploadClient().upload(context, new Gson().toJson(info), type, listener);
    }

    /** Waits up to 20 s for onSucceed or onFailed. */
    private String outcome() throws InterruptedException {
        // Each round rescans the whole list and returns the first terminal event, so earlier
        // callbacks never hide it.
        for (int tries = 0; tries < 400; tries++) {
            for (String event : events) {
                if (event.startsWith("onSucceed") || event.equals("onFailed")) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no outcome in " + events);
    }

    @Test
    public void ossUploadPutsTheFileUnderItsKey() throws Exception {
        upload(info(), 1);

        // The success result is JSON holding the info's videoId and its file URI as fileUrl.
        assertEquals("onSucceed {\"videoId\":\"v-42\",\"fileUrl\":\"uploads/clip.mp4\"}", outcome());
        assertEquals("onStart", events.get(0));
        assertTrue(events.contains("onProgress 200000/200000"));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(oss.objectFile("calf-videos", "uploads/clip.mp4").toPath()));
    }

    @Test
    public void ossRefusesMissingCredentialsFilesAndJson() throws Exception {
        // The empty bucket comes first: no client may outlive its failed upload.
        List<Consumer<UploadInfo>> faults = List.of(i -> i.setBucket(""), i -> i.setAccessKeyId(""),
                i -> i.setAccessKeySecret(""), i -> i.setSecurityToken(""), i -> i.setEndpoint(""),
                i -> i.setPath(file.getAbsolutePath() + ".gone"));
        for (Consumer<UploadInfo> fault : faults) {
            UploadInfo info = info();
            fault.accept(info);
            upload(info, 1);
            assertEquals("onFailed", outcome());
            // The pause gives any late progress or success callback time to arrive, so the next
            // check shows that the failed upload stopped for good.
            Thread.sleep(300);
            assertTrue(events.stream().allMatch(event -> event.equals("onStart") || event.equals("onFailed")));
            events.clear();
        }
        // Unparsable JSON fails before any upload thread starts, so both callbacks are already
        // recorded when upload returns and no wait is needed.
        new UploadClient().upload(context, "{not json", 1, listener);
        assertEquals(List.of("onStart", "onFailed"), events);
        assertFalse(oss.objectFile("calf-videos", "uploads/clip.mp4").exists());
    }

    @Test
    public void ossServerRefusalIsAFailure() throws Exception {
        UploadInfo info = info();
        // The secret is present but differs from the one the server holds, so this failure comes
        // from the server rather than from an empty field.
        info.setAccessKeySecret("wrong-secret");
        upload(info, 1);

        assertEquals("onFailed", outcome());
        assertFalse(oss.objectFile("calf-videos", "uploads/clip.mp4").exists());
    }

    @Test
    public void anUnknownTypeOnlyStarts() throws Exception {
        upload(info(), 7);
        // Type 7 matches neither upload path: after onStart, nothing else is reported within 200
        // ms.
        Thread.sleep(200);
        assertEquals(List.of("onStart"), events);
    }

    @Test
    public void vodUploadStoresTheFileUnderItsContentId() throws Exception {
        upload(info(), 0);

        // The VOD path names the stored copy by the file's MD5 and leaves fileUrl empty, so the
        // folder vod/<md5>/ under filesDir holds clip.mp4.
        String id = Md5Util.getMd5(file);
        assertEquals("onSucceed {\"videoId\":\"" + id + "\",\"fileUrl\":\"\"}", outcome());
        assertTrue(events.contains("onProgress 200000/200000"));
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(context.getFilesDir(), "vod/" + id + "/clip.mp4").toPath()));
    }

    @Test
    public void vodRefusesExpiredOrMissingCredentialsAndFiles() throws Exception {
        // An expiration one second in the past counts as expired.
        List<Consumer<UploadInfo>> faults = List.of(i -> i.setExpiration(Instant.now().minusSeconds(1).toString()),
                i -> i.setSecurityToken(""), i -> i.setPath(file.getAbsolutePath() + ".gone"));
        for (Consumer<UploadInfo> fault : faults) {
            UploadInfo info = info();
            fault.accept(info);
            upload(info, 0);
            assertEquals("onFailed", outcome());
            events.clear();
        }
    }

    @Test
    public void vodControlsPauseCancelAndResumeTheLatestUpload() throws Exception {
        CalfVODClient vod = CalfVODClient.getClient();
        // CalfVODClient is a shared singleton, so its client and file list are reset first;
        // calling these methods with nothing queued must not throw.
        vod.setVodUploadClient(null);
        vod.pause();
        vod.cancelFile(0);
        vod.clearFiles();

        // Pausing from inside the first progress callback leaves exactly one progress event.
        onProgress = size -> vod.pause();
        upload(info(), 0);
        Thread.sleep(300);
        assertEquals(1, events.stream().filter(event -> event.startsWith("onProgress")).count());
        onProgress = size -> { };
        // With file 0 cancelled, a general resume must not finish it; only resumeFile(0) brings it
        // back and lets the upload succeed.
        vod.cancelFile(0);
        vod.resume();
        Thread.sleep(300);
        assertTrue(events.stream().noneMatch(event -> event.startsWith("onSucceed")));

        vod.resumeFile(0);
        assertTrue(outcome().startsWith("onSucceed"));
    }
}
