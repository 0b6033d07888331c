package com.tortavio.vr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.brarofen.vr.example.AndroidSystem;
import com.brarofen.vr.host.ShadowWifiRadio;
import com.google.gson.Gson;
import com.tortavio.vr.model.FileTransfer;
import com.tortavio.vr.model.VrMediaBean;
import com.tortavio.vr.service.FileReceiveService;
import com.tortavio.vr.service.FileSendService;
import com.tortavio.vr.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiRadio.class, ShadowWifiRadio.ShadowChannel.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiTransferTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem android = new AndroidSystem(app);
    // Filled by recorder once headset() registers it, and read only through next; JUnit builds a
    // new test instance per test, so no event of one test reaches another.
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // The peer the headset connects to by its address, and one of the two devices peersInRange
    // puts in range.
    private final WifiP2pDevice phoneDevice = ShadowWifiRadio.peer("Phone", "02:00:00:00:00:01");
    // Opened on port 1995 by the tests in which the headset dials a phone that is just a socket;
    // closed in tearDown so the next test can bind the same port.
    private ServerSocket fakePhone;

    private final WifiDeviceCallback recorder = AndroidSystem.headsetRecorder(events, event -> { });

    @Before
    public void setUp() throws Exception {
        AndroidSystem.startMediaStore();
        // Fine location is the permission Android asks for Wi-Fi Direct peer discovery; external
        // storage covers the media files.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so neither the services nor port 1995 carry over into the
        // next test.
        android.destroyServices();
        if (fakePhone != null) {
            fakePhone.close();
        }
    }

    private String next(String kind) throws InterruptedException {
        return AndroidSystem.await(events, kind);
    }

    private FileSenderController phone() throws InterruptedException {
        // FileSendService is provided before the controller exists, so a bind made while it is
        // constructed can be served; idle lets posted main-thread work run, and only then is the
        // started service run.
        android.provideService(FileSendService.class);
        FileSenderController sender = new FileSenderController(Robolectric.buildActivity(Activity.class).setup().get());
        android.forgetBindings();
        AndroidSystem.idle();
        android.runStartedService(FileSendService.class);
        return sender;
    }

    private FileReceiveController headset() {
        android.provideService(FileReceiveService.class);
        FileReceiveController receiver = new FileReceiveController(Robolectric.buildActivity(Activity.class).setup().get());
        android.forgetBindings();
        // The recorder is attached before the looper is idled, so callbacks posted while the
        // receiver starts up also land in events.
        receiver.addWifiDeviceCallback(recorder);
        AndroidSystem.idle();
        return receiver;
    }

    private String peersInRange() throws InterruptedException {
        // Two peers, so the list checks can see that more than the phone is reported.
        ShadowWifiRadio.setPeersInRange(phoneDevice, ShadowWifiRadio.peer("Tablet", "02:00:00:00:00:02"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The receiveAllDevice event carries the device list as JSON, with a deviceName field per
        // peer.
        return next("receiveAllDevice");
    }

    @Test
    public void headsetGetsThePhonesArchiveAndVideoThenReconnects() throws Exception {
        Uri video = AndroidSystem.saveToGallery(app, "clip.mp4", 1);
        AndroidSystem.saveToGallery(app, "other.mp4", 2);
        FileSenderController phone = phone();
        FileReceiveController headset = headset();

        headset.discoverDevice();
        String devices = peersInRange();
        // Both peers must be in the reported list, and getWifiDeviceList must return the very same
        // string, so the list is kept as well as reported.
        assertTrue(devices.contains("\"deviceName\":\"Phone\"") && devices.contains("\"deviceName\":\"Tablet\""));
        assertEquals(devices, headset.getWifiDeviceList());
        headset.connect(phoneDevice.deviceAddress);
        android.formGroup(phone, headset);
        next("onConnectSucceed");
        // Both sides run in this process, so the group owner's address the headset reads is the
        // loopback one.
        assertEquals("127.0.0.1", headset.getServerIp());

        headset.sendZipMsg();
        // The zip event holds two lines: a JSON array of media beans, one per saved video (two
        // here), and the folder the archive was unpacked into.
        String[] zip = next("onReceiveZip").split("\n");
        assertEquals(2, new Gson().fromJson(zip[0], VrMediaBean[].class).length);
        // Each thumbnail is named after its video's media id, the URI's last segment, plus .jpg.
        assertTrue(new File(zip[1], video.getLastPathSegment() + ".jpg").isFile());

        headset.sendMediaMsg(video.getLastPathSegment());
        // The video is asked for by that same media id; a progress of 100 marks the end of the
        // copy.
        assertEquals("100", next("getMediaProgress"));
        File[] copies = MediaListController.getInstance(app).getBaseFile().listFiles((dir, name) -> name.endsWith(".mp4"));
        // The copy is picked out by its .mp4 ending in the base folder and must have the same MD5
        // as the gallery file in DCIM.
        assertEquals(Md5Util.getMd5(new File(app.getExternalFilesDir("DCIM"), "clip.mp4")), Md5Util.getMd5(copies[0]));

        headset.disconnect();
        // 200 ms of real time for the socket threads, then a one-second jump of the main looper's
        // clock so posts delayed up to that long run before the phone's service runs again.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.runStartedService(FileSendService.class);
        // A second onConnectSucceed without a new connect call shows that the headset reconnects
        // when the group forms again.
        android.formGroup(phone, headset);
        next("onConnectSucceed");
    }

    @Test
    public void phoneCreatesAGroupSendsMessagesAndSkipsUnknownOrMissingVideos() throws Exception {
        Uri video = AndroidSystem.saveToGallery(app, "clip.mp4", 1);
        Uri gone = AndroidSystem.saveToGallery(app, "gone.mp4", 2);
        // gone.mp4 keeps its media row but loses its file, so the phone finds the id yet cannot
        // open the video.
        assertTrue(new File(app.getExternalFilesDir("DCIM"), "gone.mp4").delete());
        FileSenderController phone = phone();
        phone.createGroup();
        AndroidSystem.idle();
        assertEquals("onSuccess", ShadowToast.getTextOfLatestToast());

        // The test plays the headset: the phone listens on port 1995 once its group exists, and
        // the 10 s read timeout keeps a missing reply from hanging the test.
        try (Socket headset = new Socket("127.0.0.1", 1995)) {
            headset.setSoTimeout(10_000);
            InputStream in = headset.getInputStream();
            // Gives the phone time to accept the connection before it sends.
            Thread.sleep(200);
            phone.sendZipMsg();
            byte[] message = new byte[64];
            // A single read of up to 64 bytes must hold the whole zip request and nothing more.
            assertEquals("{\"type\":\"zip\"}", new String(message, 0, in.read(message), StandardCharsets.UTF_8));

            OutputStream out = headset.getOutputStream();
            // Three requests back to back: an id with no media row, one whose file is gone, and
            // clip.mp4's; the first object read back must already be the clip, so neither of the
            // first two produces a transfer.
            out.write("{\"type\":\"video\",\"id\":\"999\"}".getBytes(StandardCharsets.UTF_8));
            out.write(("{\"type\":\"video\",\"id\":\"" + gone.getLastPathSegment() + "\"}").getBytes(StandardCharsets.UTF_8));
            out.write(("{\"type\":\"video\",\"id\":\"" + video.getLastPathSegment() + "\"}").getBytes(StandardCharsets.UTF_8));
            FileTransfer transfer = (FileTransfer) new ObjectInputStream(in).readObject();
            assertEquals("video", transfer.getType());
            assertEquals(Md5Util.getMd5(new File(app.getExternalFilesDir("DCIM"), "clip.mp4")), transfer.getMd5());
            // Once the file is sent, its progress is no longer reported.
            Thread.sleep(300);
            // The running flag is read from the service held in the controller's mFileSendService
            // field.
            assertFalse(((FileSendService) ReflectionHelpers.getField(phone, "mFileSendService")).isRunning());
        }
    }

    @Test
    public void aPhoneDestroyedBeforeItsServiceIsBoundStillRemovesItsGroup() throws Exception {
        // Binding to FileSendService is made to fail, so the controller never gets its service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, FileSendService.class));
        FileSenderController phone = new FileSenderController(Robolectric.buildActivity(Activity.class).setup().get());
        android.formGroup(phone, null);
        phone.onDestroy();
        AndroidSystem.idle();
        // After onDestroy the latest toast reads onSuccess, which the test takes as the group
        // being removed without a bound service.
        assertEquals("onSuccess", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDiscoveryReportsItsReason() throws Exception {
        FileReceiveController headset = headset();
        ShadowWifiRadio radio = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));
        // WifiP2pManager.BUSY is 2, so the reported reason must start with error code:2.
        radio.setNextActionFailure(WifiP2pManager.BUSY);
        headset.discoverDevice();
        assertTrue(next("interruptReason").startsWith("error code:2"));
    }

    @Test
    public void turningP2pOffOrDisconnectingEmptiesTheDeviceList() throws Exception {
        FileReceiveController headset = headset();
        peersInRange();
        // The disabled-state broadcast must clear the list even though two peers were reported
        // just before.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals("[]", next("receiveAllDevice"));
        assertFalse(headset.enableWifiP2P());

        peersInRange();
        // With the list filled again, a lost connection must clear it too, both in the event and
        // in getWifiDeviceList.
        android.broadcastConnection(false);
        assertEquals("[]", next("receiveAllDevice"));
        assertEquals("[]", headset.getWifiDeviceList());
    }

    @Test
    public void filesBackToBackArriveWholeButNotAnArchiveWhoseMd5DiffersNorAFileWithoutOne() throws Exception {
        // The test plays the phone: a server on port 1995 for the headset to dial once the group
        // forms.
        fakePhone = new ServerSocket(1995);
        fakePhone.setSoTimeout(10_000);
        File zip = new File(app.getCacheDir(), "Cover.zip");
        // These bytes are not the archive that the announced MD5 belongs to, so the headset must
        // refuse them.
        Files.write(zip.toPath(), "not the archive that was announced".getBytes(StandardCharsets.UTF_8));
        File first = new File(app.getCacheDir(), "first.mp4");
        // "first video " is 12 characters, so 36,000 bytes, and "second video " is 13, so 39,000;
        // the files follow each other with no gap, so a receiver reading too many or too few bytes
        // of one would spoil the next.
        Files.write(first.toPath(), "first video ".repeat(3000).getBytes(StandardCharsets.UTF_8));
        File second = new File(app.getCacheDir(), "second.mp4");
        Files.write(second.toPath(), "second video ".repeat(3000).getBytes(StandardCharsets.UTF_8));
        FileReceiveController headset = headset();
        // The headset joins a group with no phone controller and connects to fakePhone.
        android.formGroup(null, headset);
        try (Socket link = fakePhone.accept()) {
            OutputStream out = link.getOutputStream();
            // The announced value is 32 hex digits but not the file's MD5.
            send(out, zip, "zip", "0123456789abcdef0123456789abcdef");
            send(out, first, "video", Md5Util.getMd5(first));
            send(out, second, "video", Md5Util.getMd5(second));
            // One progress of 100 for each of the two videos.
            assertEquals("100", next("getMediaProgress"));
            assertEquals("100", next("getMediaProgress"));
            // The archive's bytes again, now as a video with an empty MD5; after 300 ms the checks
            // below look at the two videos and at whether an archive was unpacked.
            send(out, zip, "video", "");
            Thread.sleep(300);
            File received = MediaListController.getInstance(app).getBaseFile();
            assertEquals(Md5Util.getMd5(first), Md5Util.getMd5(new File(received, "first.mp4")));
            assertEquals(Md5Util.getMd5(second), Md5Util.getMd5(new File(received, "second.mp4")));
            // No zip event was recorded and no unzip folder exists, so the archive was neither
            // reported nor unpacked.
            assertFalse(events.toString().contains("onReceiveZip"));
            assertFalse(MediaListController.getInstance(app).getUnzipOutFile().exists());
        }
    }

    @Test
    public void aHeadsetWhoseConnectionFailedConnectsWhenTheGroupFormsAgain() throws Exception {
        FileReceiveController headset = headset();
        // Nothing listens on port 1995 yet, so this first connection fails; the 500 ms wait lets
        // that failure happen before the port is opened.
        android.formGroup(null, headset);
        Thread.sleep(500);
        fakePhone = new ServerSocket(1995);
        fakePhone.setSoTimeout(10_000);
        // Forming the group again must make the headset dial once more.
        android.formGroup(null, headset);
        try (Socket link = fakePhone.accept()) {
            next("onConnectSucceed");
        }
    }

    @Test
    public void anOwnerAddressNotYetKnownIsTakenFromTheWifiDhcpServer() throws Exception {
        fakePhone = new ServerSocket(1995);
        fakePhone.setSoTimeout(10_000);
        FileReceiveController headset = headset();
        long started = System.nanoTime();
        android.formGroup(null, headset, "0.0.0.0");
        // The address is waited for off the main thread.
        assertTrue(System.nanoTime() - started < 1_000_000_000L);
        // Set only after formGroup has returned, so the headset must look the address up again
        // after the group formed.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1, first byte lowest
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        try (Socket link = fakePhone.accept()) {
            next("onConnectSucceed");
        }
    }

    // Each call wraps the stream in a new ObjectOutputStream, which writes its own stream header
    // before the FileTransfer; the raw file bytes follow with fileSize as their only length, so a
    // receiver must read exactly that many bytes.
    private static void send(OutputStream out, File file, String type, String md5) throws Exception {
        FileTransfer transfer = new FileTransfer();
        transfer.setFileName(file.getName());
        transfer.setFileSize(file.length());
        transfer.setType(type);
        transfer.setMd5(md5);
        new ObjectOutputStream(out).writeObject(transfer);
        out.write(Files.readAllBytes(file.toPath()));
        out.flush();
    }
}
