package com.brarofen.vr.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.brarofen.vr.host.MediaStoreProvider;
import com.brarofen.vr.host.ShadowWifiRadio;
import com.tortavio.vr.controller.MediaListController;
import com.tortavio.vr.controller.WifiDeviceCallback;
import com.tortavio.vr.service.FileReceiveService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Android's part that Robolectric leaves to its caller, for the example and the tests: creating, binding
 * and starting services, the media store and the camera's files, the P2P group's broadcasts, and the
 * permission dialog's answer.
 */
public class AndroidSystem {

    private final Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public AndroidSystem(Application app) {
        this.app = app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until events holds one of this kind, recorded as "kind payload"; removes it
     * and returns its payload (10 s at most).
     */
    public static String await(Collection<String> events, String kind) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            idle();
            for (String event : events) {
                if (event.startsWith(kind + " ")) {
                    events.remove(event);
                    return event.substring(kind.length() + 1);
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no " + kind + " in " + events);
    }

    /**
     * A headset callback that records each call in events as "kind payload" (the archive's two paths
     * on two lines) and hands each to seen.
     */
    public static WifiDeviceCallback headsetRecorder(Collection<String> events, Consumer<String> seen) {
        return new WifiDeviceCallback() {
            private void record(String event) {
                seen.accept(event);
                events.add(event);
            }

            @Override
            public void onReceiveZip(String json, String folder) {
                record("onReceiveZip " + json + "\n" + folder);
            }

            @Override
            public void onConnectSucceed() {
                record("onConnectSucceed ");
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
            public void getMediaProgress(String progress) {
                record("getMediaProgress " + progress);
            }

            @Override
            public void interruptReason(String reason) {
                record("interruptReason " + reason);
            }
        };
    }

    /** Creates the service that bindService then finds. */
    public <T extends Service> void provideService(Class<T> type) {
        Intent intent = new Intent(app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.get().onBind(intent));
        services.add(service);
    }

    /** Robolectric lists a bound service as started too; Android does not start it. */
    public void forgetBindings() {
        shadowOf(app).clearStartedServices();
    }

    /** Calls onStartCommand for each startService, until one for type (10 s at most). */
    public void runStartedService(Class<? extends Service> type) throws InterruptedException {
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

    public void destroyServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    /** Registers the media store provider, and drops a plug-in singleton left from an earlier run. */
    public static void startMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        ReflectionHelpers.setStaticField(MediaListController.class, "instance", null);
    }

    /** The camera: writes DCIM/name (.mp4 a video, else a PNG image) and puts it into the media store. */
    public static Uri saveToGallery(Context context, String name, long addedSeconds) throws IOException {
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
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The radio forms a group whose owner, the phone, is at 127.0.0.1, and tells each device's
     * controller (null for a device that is not in this process); then starts what that started.
     */
    public void formGroup(Object phone, Object headset) throws Exception {
        formGroup(phone, headset, "127.0.0.1");
    }

    /** The same, with the owner's address as the radio reports it: "0.0.0.0" while not yet known. */
    public void formGroup(Object phone, Object headset, String ownerAddress) throws Exception {
        ShadowWifiRadio radio = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));
        for (Object device : Arrays.asList(phone, headset)) {
            if (device != null) {
                WifiP2pInfo info = new WifiP2pInfo();
                info.groupFormed = true;
                info.isGroupOwner = device == phone;
                info.groupOwnerAddress = InetAddress.getByName(ownerAddress);
                radio.setConnectionInfo(ReflectionHelpers.getField(device, "channel"), info);
            }
        }
        broadcastConnection(true);
        if (headset != null) {
            runStartedService(FileReceiveService.class);
        }
    }

    public void broadcastConnection(boolean connected) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected));
        app.sendBroadcast(intent);
        idle();
    }

    /** The calendar provider lists one calendar that the app may add events to. */
    public static void writableCalendar(Context context, long id) {
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(List.of(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{id}});
        shadowOf(context.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
    }

    /** Shared storage, with all-files access left to its permission, as on a device after install. */
    public static void storageAsAfterInstall(Context context) {
        ShadowEnvironment.addExternalDir("storage");
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /** The user answers Android's permission dialog; returns the permissions it asked for. */
    public static String[] answerPermissionDialog(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }
}
