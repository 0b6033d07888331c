package com.brarofen.vr.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import android.app.AppOpsManager;
import android.content.pm.PackageManager;

import com.brarofen.calfpaylibrary.wx.WxPayManager;
import com.brarofen.calfutil.Calendar.CalendarActivity;
import com.cyrevo.faceid.FaceIDActivity;
import com.tortavio.vr.callback.OnCheckPermissionListener;
import com.tortavio.vr.callback.OnLoadImageListener;
import com.tortavio.vr.controller.GlidePlugin;
import com.tortavio.vr.util.PermissionChecker;
import com.brarofen.uploader.UploadClient;
import com.brarofen.uploader.interf.OnUploadListener;
import com.brarofen.vr.host.MediaStoreProvider;
import com.brarofen.vr.host.OssServer;
import com.brarofen.vr.host.ShadowWifiRadio;
import com.tortavio.vr.controller.FileReceiveController;
import com.tortavio.vr.controller.FileSenderController;
import com.tortavio.vr.controller.MediaListController;
import com.tortavio.vr.controller.MediaReaderController;
import com.tortavio.vr.controller.WifiDeviceCallback;
import com.tortavio.vr.service.FileReceiveService;
import com.tortavio.vr.service.FileSendService;
import com.tortavio.vr.util.Md5Util;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipFile;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unity's part: calls each plug-in as the app's C# scripts do, and prints what comes back. Robolectric
 * plays Android. Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiRadio.class)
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

    // ---- Android's part for the Wi-Fi Direct transfer: services, broadcasts and the radio ----

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final BlockingQueue<String> headsetEvents = new LinkedBlockingQueue<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service that bindService finds. */
    private <T extends Service> void provideService(Class<T> type) {
        Intent intent = new Intent(app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.get().onBind(intent));
        services.add(service);
    }

    /** Calls onStartCommand for each startService, until one for type (10 s at most). */
    private void runStartedService(Class<? extends Service> type) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(50);
                continue;
            }
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    service.withIntent(intent).startCommand(0, tries);
                    if (service.get().getClass() == type) {
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("nothing started " + type.getSimpleName());
    }

    /** Waits (10 s at most) for the headset's callback of this kind, running the main looper. */
    private String awaitHeadset(String kind) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            idle();
            for (String event : headsetEvents) {
                if (event.startsWith(kind)) {
                    headsetEvents.remove(event);
                    return event.substring(kind.length()).trim();
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no " + kind);
    }

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** The radio forms the group, owned by the phone at 127.0.0.1, and tells both devices. */
    private void formGroup(FileSenderController phone, FileReceiveController headset) throws Exception {
        ShadowWifiRadio radio = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));
        for (Object device : new Object[]{phone, headset}) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.isGroupOwner = device == phone;
            info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
            radio.setConnectionInfo(ReflectionHelpers.getField(device, "channel"), info);
        }
        Intent connected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        connected.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, true));
        app.sendBroadcast(connected);
        idle();
        runStartedService(FileReceiveService.class);
    }

    @Test
    public void c_wifiDirectTransfer() throws Exception {
        print("== Wi-Fi Direct transfer, phone and headset ==");
        startMediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String video = saveToGallery(app, "concert.mp4", 1_700_000_200L);
        saveToGallery(app, "skydive.mp4", 1_700_000_400L);

        // The phone: Unity creates the sender; Android binds and starts FileSendService on port 1995.
        provideService(FileSendService.class);
        FileSenderController phone = new FileSenderController(unityActivity());
        shadowOf(app).clearStartedServices(); // Robolectric lists the binding as a start; Android does not
        idle();
        runStartedService(FileSendService.class);
        phone.createGroup();
        idle();
        print("phone createGroup: " + ShadowToast.getTextOfLatestToast());

        // The headset: Unity creates the receiver and its callback.
        provideService(FileReceiveService.class);
        FileReceiveController headset = new FileReceiveController(unityActivity());
        shadowOf(app).clearStartedServices();
        headset.addWifiDeviceCallback(new WifiDeviceCallback() {
            private void record(String event) {
                print("  headset callback " + event);
                headsetEvents.add(event);
            }

            @Override
            public void onReceiveZip(String appPath, String basePath) {
                record("onReceiveZip " + appPath + "\n  folder " + basePath);
            }

            @Override
            public void onConnectSucceed() {
                record("onConnectSucceed");
            }

            @Override
            public void receiveAllDevice(String devices) {
                record("receiveAllDevice " + devices);
            }

            @Override
            public void getMyDeviceInfo(String device) {
                record("getMyDeviceInfo " + device);
            }

            @Override
            public void getMediaProgress(String path) {
                record("getMediaProgress " + path);
            }

            @Override
            public void interruptReason(String reason) {
                record("interruptReason " + reason);
            }
        });
        idle();

        headset.discoverDevice();
        WifiP2pDevice phoneDevice = device("Phone", "02:00:00:00:00:01");
        ShadowWifiRadio.setPeersInRange(phoneDevice, device("Tablet", "02:00:00:00:00:02"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        awaitHeadset("receiveAllDevice");
        print("getWifiDeviceList: " + headset.getWifiDeviceList());
        headset.connect(phoneDevice.deviceAddress);
        formGroup(phone, headset);
        awaitHeadset("onConnectSucceed");
        print("getServerIp: " + headset.getServerIp());

        headset.sendZipMsg();
        awaitHeadset("onReceiveZip");

        String id = video.substring(video.lastIndexOf('/') + 1);
        headset.sendMediaMsg(id);
        awaitHeadset("getMediaProgress");
        File[] copies = MediaListController.getInstance(app).getBaseFile().listFiles((dir, name) -> name.endsWith(".mp4"));
        print("video " + id + " MD5 on the phone " + Md5Util.getMd5(new File(app.getExternalFilesDir("DCIM"), "concert.mp4"))
                + ", on the headset " + Md5Util.getMd5(copies[0]));

        headset.disconnect();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runStartedService(FileSendService.class);
        print("disconnected; the phone listens again");
        formGroup(phone, headset);
        awaitHeadset("onConnectSucceed");
        print("reconnected to " + headset.getServerIp());
        // On Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        headset.onDestroy();
        phone.onDestroy();
        idle();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    // ---- Uploads: Unity passes the upload's JSON and a listener ----

    /** Prints each listener call; returns once the upload succeeded or failed (20 s at most). */
    private static void uploadAndWait(Context context, String json, int type) throws InterruptedException {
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
        done.poll(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void d_uploads() throws Exception {
        print("== OSS and VOD uploads ==");
        Activity activity = unityActivity();
        try (OssServer oss = new OssServer(new File(activity.getCacheDir(), "oss-server"))) {
            // The account whose temporary credentials Unity's server hands out.
            oss.addAccount("STS.demo-key", "demo-secret");
            String expiration = java.time.Instant.now().plusSeconds(3600).toString();
            String[] names = {"trailer.mp4", "poster.jpg", "lecture.mp4"};
            for (int i = 0; i < names.length; i++) {
                File file = new File(activity.getFilesDir(), names[i]);
                java.nio.file.Files.write(file.toPath(), ("content of " + names[i]).repeat(800).getBytes(StandardCharsets.UTF_8));
                int type = i < 2 ? 1 : 0;
                String json = "{\"path\":\"" + file.getAbsolutePath() + "\",\"title\":\"" + names[i]
                        + "\",\"accessKeyId\":\"STS.demo-key\",\"accessKeySecret\":\"demo-secret\""
                        + ",\"securityToken\":\"demo-token\",\"expiration\":\"" + expiration + "\""
                        + ",\"endpoint\":\"" + oss.endpoint() + "\",\"bucket\":\"calf-media\""
                        + ",\"fileUri\":\"vr/" + names[i] + "\",\"videoId\":\"demo-" + i + "\"}";
                print("upload " + names[i] + " by " + (type == 1 ? "OSS" : "VOD"));
                uploadAndWait(activity, json, type);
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
        WxPayManager pay = WxPayManager.GetInstanceByAndroid(activity, activity, "wx-demo-app");
        print("IsWechatInstalled: " + pay.IsWechatInstalled());
        pay.WeChatPayReq("wx-demo-app", "1900000109", "wx-prepay-demo", "Sign=WXPay", "nonce-123",
                "1700000000", "demo-sign", "PayBridge", "OnPayResult");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            if (item.msg.startsWith("sendReq")) {
                print("WeChatPayReq: the WeChat SDK says \"" + item.msg + "\"; pay screen opened: "
                        + shadowOf(app).getNextStartedActivity());
            }
        }
        printUnityMessages();
    }

    @Test
    public void f_faceCheck() {
        print("== Face check ==");
        Activity activity = unityActivity();
        FaceIDActivity.StartDetect("demo-biz-token", activity, activity);
        printUnityMessages();
    }

    /** Android's permission dialog: the user answers for what it asks. */
    private static void answerPermissionDialog(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        print("  Android asks the user for " + String.join(", ", names) + ": " + (allow ? "allow" : "deny"));
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void g_permissions() {
        print("== Permission check ==");
        Activity activity = unityActivity();
        // Android's part: shared storage, and all-files access left to its permission, as after install.
        ShadowEnvironment.addExternalDir("storage");
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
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
        answerPermissionDialog(activity, true);
        print("checkPermission(TYPE_STORAGE)");
        checker.checkPermission(PermissionChecker.TYPE_STORAGE, listener);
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
            Bitmap bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30, 90, 160));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GlidePlugin glide = new GlidePlugin(activity);
        for (String path : new String[]{picture.getAbsolutePath(), picture.getAbsolutePath() + ".missing"}) {
            BlockingQueue<String> answer = new LinkedBlockingQueue<>();
            glide.loadImage(path, 160, 160, new OnLoadImageListener() {
                @Override
                public void onLoad(String imgPath, byte[] bytes) {
                    Bitmap image = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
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
            for (int tries = 0; tries < 200 && result == null; tries++) {
                idle();
                result = answer.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            print("loadImage(" + new File(path).getName() + ", 160, 160): listener " + result);
        }
        com.bumptech.glide.Glide.tearDown();
    }
}
