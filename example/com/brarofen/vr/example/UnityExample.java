package com.brarofen.vr.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.brarofen.calfpaylibrary.wx.WxPayManager;
import com.brarofen.calfutil.Calendar.CalendarActivity;
import com.brarofen.uploader.UploadClient;
import com.brarofen.uploader.interf.OnUploadListener;
import com.brarofen.vr.host.OssServer;
import com.brarofen.vr.host.ShadowWifiRadio;
import com.bumptech.glide.Glide;
import com.cyrevo.faceid.FaceIDActivity;
import com.tortavio.vr.callback.OnCheckPermissionListener;
import com.tortavio.vr.callback.OnLoadImageListener;
import com.tortavio.vr.controller.FileReceiveController;
import com.tortavio.vr.controller.FileSenderController;
import com.tortavio.vr.controller.GlidePlugin;
import com.tortavio.vr.controller.MediaListController;
import com.tortavio.vr.controller.MediaReaderController;
import com.tortavio.vr.controller.WifiDeviceCallback;
import com.tortavio.vr.service.FileReceiveService;
import com.tortavio.vr.service.FileSendService;
import com.tortavio.vr.util.Md5Util;
import com.tortavio.vr.util.PermissionChecker;
import com.unity3d.player.UnityPlayer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Unity's part: calls each plug-in as the app's C# scripts do, and prints what comes back. Robolectric
 * plays Android, with AndroidSystem doing what it leaves to its caller. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiRadio.class, ShadowWifiRadio.ShadowChannel.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityExample {

    // The application is shared with AndroidSystem, which keeps the service controllers it
    // creates, so destroyServices only reaches services that this test instance provided.
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem android = new AndroidSystem(app);
    // How many items of the UnityPlayer log tag have already been printed. printUnityMessages
    // advances it, and unityActivity sets it back to 0.
    private int unityMessagesShown;

    /** The Activity that Unity runs in. */
    private Activity unityActivity() {
        // Reset here so that the first printUnityMessages after a new Activity starts from the
        // first item of the tag's log.
        unityMessagesShown = 0;
        // setup() drives the Activity through create, start and resume, so plug-ins that need a
        // running Activity can use it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** Prints what Unity's objects received since the last call. */
    private void printUnityMessages() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The loop starts at the saved index and moves the field forward, so a second call prints
        // only the items logged after the first.
        for (; unityMessagesShown < items.size(); unityMessagesShown++) {
            print("  Unity <- " + items.get(unityMessagesShown).msg);
        }
    }

    @Test
    public void a_calendar() {
        print("== Calendar ==");
        Activity activity = unityActivity();
        CalendarActivity calendar = new CalendarActivity(activity);
        // Lets the calendar provider return one calendar, id 3, before any event is added. Without
        // it AddCalendarEvent has no calendar to write to.
        AndroidSystem.writableCalendar(activity, 3);
        print("IsHaveCalendarPermission: " + calendar.IsHaveCalendarPermission());
        calendar.RequestCalendarPermissions();
        // The shadow records the last permission request. The permissions are not granted here;
        // that happens on the next line.
        print("RequestCalendarPermissions asked Android for: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        print("IsHaveCalendarPermission: " + calendar.IsHaveCalendarPermission());
        // The event starts one hour from now (3,600,000 ms) and ends 30 minutes later (1,800,000
        // ms).
        long start = System.currentTimeMillis() + 3600_000L;
        long meeting = calendar.AddCalendarEvent("VR meeting", "Weekly review", "Room 3", start, start + 1800_000L);
        print("AddCalendarEvent: " + meeting);
        long daily = calendar.addEventsForNext5Months("Daily practice");
        print("addEventsForNext5Months: " + daily);
        calendar.deleteCalendarEvent(meeting);
        // Counts the URIs that the shadow resolver saw deleted; this is not a value returned by
        // the plug-in.
        print("deleteCalendarEvent(" + meeting + "): rows deleted "
                + shadowOf(activity.getContentResolver()).getDeletedUris().size());
    }

    @Test
    public void b_mediaLibrary() throws Exception {
        print("== Media library and thumbnail archive ==");
        Activity activity = unityActivity();
        // Must come before MediaListController.getInstance, so that the instance is built again
        // against the freshly registered provider.
        AndroidSystem.startMediaStore();
        // The added times, in seconds, do not follow the order of insertion: beach 100, concert
        // 200, sunrise 300, skydive 400. The photo's content URI is kept as a string for
        // getImageThumbnail.
        String photo = AndroidSystem.saveToGallery(activity, "sunrise.png", 1_700_000_300L).toString();
        AndroidSystem.saveToGallery(activity, "beach.png", 1_700_000_100L);
        AndroidSystem.saveToGallery(activity, "concert.mp4", 1_700_000_200L);
        AndroidSystem.saveToGallery(activity, "skydive.mp4", 1_700_000_400L);

        MediaReaderController reader = new MediaReaderController(activity);
        print("getAlbums: " + reader.getAlbums());
        print("getImageThumbnail(" + photo + "): " + reader.getImageThumbnail(photo).length + " bytes of JPEG");
        MediaListController archive = MediaListController.getInstance(activity);
        // Blocks until the archive is written, so the ZipFile below opens a finished file.
        archive.getZipFile().blockingSubscribe();
        try (ZipFile zip = new ZipFile(archive.getOutFile())) {
            print("getZipFile: " + archive.getOutFile().getName() + " holds " + Collections.list(zip.entries()));
        }
    }

    // ---- Wi-Fi Direct transfer: both devices in this process ----

    private final BlockingQueue<String> headsetEvents = new LinkedBlockingQueue<>();

    // Each event is printed as it arrives and queued; await later removes the event of the kind it
    // waits for.
    private final WifiDeviceCallback headsetCallback =
            AndroidSystem.headsetRecorder(headsetEvents, event -> print("  headset callback " + event));

    @Test
    public void c_wifiDirectTransfer() throws Exception {
        print("== Wi-Fi Direct transfer, phone and headset ==");
        AndroidSystem.startMediaStore();
        // Granted up front, so the plug-ins' permission checks pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The last segment of the inserted row's URI is what sendMediaMsg receives further down.
        String video = AndroidSystem.saveToGallery(app, "concert.mp4", 1_700_000_200L).getLastPathSegment();
        AndroidSystem.saveToGallery(app, "skydive.mp4", 1_700_000_400L);

        // The phone: Unity creates the sender; Android binds and starts FileSendService on port 1995.
        android.provideService(FileSendService.class);
        // The constructor binds FileSendService, which provideService created just before.
        FileSenderController phone = new FileSenderController(unityActivity());
        // Robolectric also lists the binding as a started service. Clearing that list lets
        // runStartedService see only real startService calls.
        android.forgetBindings();
        // Runs what the constructor posted to the main looper, before the service start is looked
        // for.
        AndroidSystem.idle();
        android.runStartedService(FileSendService.class);
        phone.createGroup();
        AndroidSystem.idle();
        // createGroup reports its outcome as a toast, so the latest toast text is printed.
        print("phone createGroup: " + ShadowToast.getTextOfLatestToast());

        // The headset: Unity creates the receiver and its callback.
        android.provideService(FileReceiveService.class);
        FileReceiveController headset = new FileReceiveController(unityActivity());
        android.forgetBindings();
        headset.addWifiDeviceCallback(headsetCallback);
        AndroidSystem.idle();

        headset.discoverDevice();
        WifiP2pDevice phoneDevice = ShadowWifiRadio.peer("Phone", "02:00:00:00:00:01");
        // The phone and a second peer are put in range only after discoverDevice. The
        // PEERS_CHANGED broadcast then makes the headset read them and report receiveAllDevice.
        ShadowWifiRadio.setPeersInRange(phoneDevice, ShadowWifiRadio.peer("Tablet", "02:00:00:00:00:02"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        AndroidSystem.await(headsetEvents, "receiveAllDevice");
        print("getWifiDeviceList: " + headset.getWifiDeviceList());
        headset.connect(phoneDevice.deviceAddress);
        android.formGroup(phone, headset);
        AndroidSystem.await(headsetEvents, "onConnectSucceed");
        print("getServerIp: " + headset.getServerIp());

        headset.sendZipMsg();
        // Waits until the headset callback reports the thumbnail archive's two paths.
        AndroidSystem.await(headsetEvents, "onReceiveZip");

        headset.sendMediaMsg(video);
        AndroidSystem.await(headsetEvents, "getMediaProgress");
        // Only .mp4 files in the headset's media folder are listed; the first one is compared with
        // the phone's DCIM file by MD5.
        File[] copies = MediaListController.getInstance(app).getBaseFile().listFiles((dir, name) -> name.endsWith(".mp4"));
        print("video " + video + " MD5 on the phone "
                + Md5Util.getMd5(new File(app.getExternalFilesDir("DCIM"), "concert.mp4"))
                + ", on the headset " + Md5Util.getMd5(copies[0]));

        headset.disconnect();
        // Gives the socket threads time to notice the disconnect. idleFor then moves the main
        // looper's clock one second ahead, so delayed posts run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the disconnect the phone's service is started again, and runStartedService runs
        // that start.
        android.runStartedService(FileSendService.class);
        print("disconnected; the phone listens again");
        // The same group is formed again, to show that the headset reconnects.
        android.formGroup(phone, headset);
        AndroidSystem.await(headsetEvents, "onConnectSucceed");
        print("reconnected to " + headset.getServerIp());
        // On Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The controllers are destroyed first, and their posted work runs on the idle, before the
        // services themselves are destroyed.
        headset.onDestroy();
        phone.onDestroy();
        AndroidSystem.idle();
        android.destroyServices();
    }

    // ---- Uploads: Unity passes the upload's JSON and a listener ----

    /** Prints each listener call; returns once the upload succeeded or failed (20 s at most). */
    private static void uploadAndWait(Context context, String json, int type) throws InterruptedException {
        // Both success and failure put a value here (failure puts an empty string), so the poll
        // below returns as soon as either happens.
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        new UploadClient().upload(context, json, type, new OnUploadListener() {
            @Override
            public void onStart() {
                print("  listener onStart");
            }

            @Override
            public void onProgress(long currentSize, long totalSize) {
                print("  listener onProgress " + currentSize + "/" + totalSize);
            }

            @Override
            public void onSucceed(String result) {
                print("  listener onSucceed " + result);
                done.add(result);
            }

            @Override
            public void onFailed() {
                print("  listener onFailed");
                done.add("");
            }
        });
        // Returns null after 20 s without any answer; the value is not used either way.
        done.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void d_uploads() throws Exception {
        print("== OSS and VOD uploads ==");
        Activity activity = unityActivity();
        // A local OSS server that stores objects under the cache dir; try-with-resources closes it
        // after all three uploads.
        try (OssServer oss = new OssServer(new File(activity.getCacheDir(), "oss-server"))) {
            // The account whose temporary credentials Unity's server hands out.
            oss.addAccount("STS.demo-key", "demo-secret");
            // One hour ahead, written in ISO-8601 by Instant.toString.
            String expiration = Instant.now().plusSeconds(3600).toString();
            String[] names = {"trailer.mp4", "poster.jpg", "lecture.mp4"};
            for (int i = 0; i < names.length; i++) {
                File file = new File(activity.getFilesDir(), names[i]);
                // Each file holds its own name repeated 800 times, so the three files differ and
                // their MD5s can be told apart.
                Files.write(file.toPath(), ("content of " + names[i]).repeat(800).getBytes(StandardCharsets.UTF_8));
                // i = 0 and 1 (trailer.mp4, poster.jpg) give type 1, an OSS upload; i = 2
                // (lecture.mp4) gives type 0, a VOD upload.
                int type = i < 2 ? 1 : 0;
                // The JSON is built by concatenation, which works because none of these values
                // holds a quote or a backslash.
                String json = "{\"path\":\"" + file.getAbsolutePath() + "\",\"title\":\"" + names[i]
                        + "\",\"accessKeyId\":\"STS.demo-key\",\"accessKeySecret\":\"demo-secret\""
                        + ",\"securityToken\":\"demo-token\",\"expiration\":\"" + expiration + "\""
                        + ",\"endpoint\":\"" + oss.endpoint() + "\",\"bucket\":\"calf-media\""
                        + ",\"fileUri\":\"vr/" + names[i] + "\",\"videoId\":\"demo-" + i + "\"}";
                print("upload " + names[i] + " by " + (type == 1 ? "OSS" : "VOD"));
                uploadAndWait(activity, json, type);
                // OSS uploads land at the bucket's object key; VOD uploads land under
                // filesDir/vod/ followed by the file's MD5 and its name.
                File stored = type == 1 ? oss.objectFile("calf-media", "vr/" + names[i])
                        : new File(activity.getFilesDir(), "vod/" + Md5Util.getMd5(file) + "/" + names[i]);
                print("  stored at " + stored + " (" + stored.length() + " bytes, same MD5: "
                        + Md5Util.getMd5(file).equals(Md5Util.getMd5(stored)) + ")");
            }
        }
    }

    // ---- WeChat Pay, face check, permissions and image loading ----

    @Test
    public void e_weChatPay() {
        print("== WeChat Pay ==");
        Activity activity = unityActivity();
        // The same id is passed again as the first argument of WeChatPayReq.
        WxPayManager pay = WxPayManager.GetInstanceByAndroid(activity, activity, "wx-demo-app");
        print("IsWechatInstalled: " + pay.IsWechatInstalled());
        pay.WeChatPayReq("wx-demo-app", "1900000109", "wx-prepay-demo", "Sign=WXPay", "nonce-123",
                "1700000000", "demo-sign", "PayBridge", "OnPayResult");
        // The WeChat SDK logs the request under this tag. Only its sendReq lines are printed, each
        // with the activity that was started next.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            if (item.msg.startsWith("sendReq")) {
                print("WeChatPayReq: the WeChat SDK says \"" + item.msg + "\"; pay screen opened: "
                        + shadowOf(app).getNextStartedActivity());
            }
        }
        // The pay result reaches Unity's object through the UnityPlayer log, so this prints it.
        printUnityMessages();
    }

    @Test
    public void f_faceCheck() {
        print("== Face check ==");
        Activity activity = unityActivity();
        // The token and both Activity arguments are the same Unity Activity; results reach Unity
        // only through its log.
        FaceIDActivity.StartDetect("demo-biz-token", activity, activity);
        printUnityMessages();
    }

    @Test
    public void g_permissions() {
        print("== Permission check ==");
        Activity activity = unityActivity();
        // Sets up shared storage, with all-files access left at its default mode, before any check
        // runs.
        AndroidSystem.storageAsAfterInstall(activity);
        OnCheckPermissionListener listener = new OnCheckPermissionListener() {
            @Override
            public void onSuccess() {
                print("  listener onSuccess");
            }

            @Override
            public void onRejected() {
                print("  listener onRejected");
            }
        };
        PermissionChecker checker = new PermissionChecker(activity);
        print("checkPermission(TYPE_RECORD)");
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        // Answers the dialog that TYPE_RECORD opened, and prints the permissions that the dialog
        // asked for.
        print("  Android asked the user for " + String.join(", ", AndroidSystem.answerPermissionDialog(activity, true))
                + ": allowed");
        print("checkPermission(TYPE_STORAGE)");
        checker.checkPermission(PermissionChecker.TYPE_STORAGE, listener);
        // A storage check may open a settings screen instead of a dialog. null means no activity
        // was started.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        print("  opened: " + (settings == null ? "nothing" : settings.getAction()));
        print("hasPermission(MANAGE_EXTERNAL_STORAGE): "
                + checker.hasPermission(List.of(Manifest.permission.MANAGE_EXTERNAL_STORAGE)));
    }

    @Test
    public void h_imageLoading() throws Exception {
        print("== Image loading ==");
        Activity activity = unityActivity();
        File picture = new File(activity.getCacheDir(), "panorama.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 640x320 picture, larger than the 160x160 that is asked for below.
            Bitmap bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30, 90, 160));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GlidePlugin glide = new GlidePlugin(activity);
        // The second path does not exist, so that load shows the listener's failure call.
        for (String path : new String[]{picture.getAbsolutePath(), picture.getAbsolutePath() + ".missing"}) {
            BlockingQueue<String> answer = new LinkedBlockingQueue<>();
            glide.loadImage(path, 160, 160, new OnLoadImageListener() {
                @Override
                public void onLoad(String imgPath, byte[] bytes) {
                    // The bytes are decoded again only to report the size Glide returned.
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    answer.add("onLoad " + imgPath + ": " + bytes.length + " bytes of PNG, "
                            + image.getWidth() + "x" + image.getHeight());
                }

                @Override
                public void onLoadFailed() {
                    answer.add("onLoadFailed");
                }
            });
            // Glide decodes on its own threads and answers through the main looper.
            String result = null;
            // At most 200 tries of 50 ms each, about 10 s. The main looper is idled on each try,
            // since the listener is called through it.
            for (int tries = 0; tries < 200 && result == null; tries++) {
                AndroidSystem.idle();
                result = answer.poll(50, TimeUnit.MILLISECONDS);
            }
            print("loadImage(" + new File(path).getName() + ", 160, 160): listener " + result);
        }
        // Releases Glide's singleton, so a later run builds it again.
        Glide.tearDown();
    }
}
