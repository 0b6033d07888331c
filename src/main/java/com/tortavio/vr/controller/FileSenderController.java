/*
 * Drives the sending side of a Wi-Fi Direct link for one Activity. The constructor sets up the P2P
 * manager, the channel and a broadcast receiver, then binds FileSendService. Once the service is
 * bound it gets the progress listener and is told to start a transfer if it reports it is not
 * running. When the framework reports a formed group with this device as owner, startService is
 * also called. Callers can create or remove a group, check and request storage and location
 * permissions, and send text or a JSON "zip" message through the bound service. The owner must
 * call onDestroy to undo the binding, the receiver and the group.
 */
package com.tortavio.vr.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.tortavio.vr.broadcast.DirectBroadcastReceiver;
import com.tortavio.vr.callback.DirectActionListener;
import com.tortavio.vr.model.FileTransfer;
import com.tortavio.vr.model.SocketBaseModel;
import com.tortavio.vr.service.FileSendService;
import com.google.gson.Gson;

import java.util.Collection;

public class FileSenderController {

    private static final String TAG = "xhbFileSenderController";

    /**
     * Set true only when a formed group reports this device as owner, and cleared by
     * onDisconnection. onDestroy uses it to decide whether a group needs removing.
     */
    private boolean connectionInfoAvailable;

    private Activity mActivity;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;


    /**
     * Field initializers, including serviceConnection and directActionListener declared further
     * down, run before this body, so onCreate and bindService can use them. P2P setup happens
     * before the service is bound.
     */
    public FileSenderController(Activity activity) {
        mActivity = activity;
        onCreate();
        bindService();
    }



    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. The
     * callbacks check it, but sendMessage and sendZipMsg use it directly, so they depend on the
     * binding being complete.
     */
    private FileSendService mFileSendService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG,"onServiceConnected");
            FileSendService.WifiServerBinder binder = (FileSendService.WifiServerBinder) service;
            mFileSendService = binder.getService();
            mFileSendService.setProgressChangListener(progressChangListener);
            // Guarded by isRunning, so a rebind does not call startActionTransfer again while the
            // service reports it is running.
            if (!mFileSendService.isRunning()) {
                FileSendService.startActionTransfer(mActivity);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG,"onServiceDisconnected");
            if (mFileSendService != null) {
                mFileSendService.setProgressChangListener(null);
                mFileSendService = null;
            }
            // Rebinds right after an unexpected disconnect. BIND_AUTO_CREATE recreates the
            // service, and onServiceConnected then attaches the listener again.
            bindService();
        }
    };
    /**
     * Each event callback posts its work to the UI thread and checks isCreated there, because the
     * activity may be finishing by the time the post runs. onProgressChanged only keeps the latest
     * FileTransfer.
     */
    private final FileSendService.OnReceiveProgressChangListener progressChangListener = new FileSendService.OnReceiveProgressChangListener() {

        private FileTransfer originFileTransfer;

        @Override
        public void onProgressChanged(FileTransfer fileModel, long total, int per,
                                      double speed, long remainTime,
                                      double allSpeed, long useTime) {
            originFileTransfer = fileModel;
            mActivity.runOnUiThread(() -> {});
        }

        @Override
        public void onStartComputeMD5() {
            mActivity.runOnUiThread(() -> {
                if (isCreated()) {
                    Log.e("xhb_a", "onStartComputeMD5");
                }
            });
        }

        @Override
        public void onTransferSucceed(FileTransfer fileModel) {
            mActivity.runOnUiThread(() -> {
                if (isCreated()) {
                    Log.e("xhb_a", "onTransferSucceed");
                }
            });

        }

        @Override
        public void onTransferFailed(FileTransfer fileModel, Exception e) {
            mActivity.runOnUiThread(() -> {
                if (isCreated()) {
                    Log.e("xhb_a", "onTransferFailed");
                }
            });
        }
    };
    private void bindService() {
        Intent intent = new Intent(mActivity, FileSendService.class);
        mActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * True while the activity is neither finishing nor destroyed, so UI-thread callbacks that
     * arrive after teardown do nothing.
     */
    private boolean isCreated() {
        return !mActivity.isFinishing() && !mActivity.isDestroyed();
    }

    private void log(String methodName) {
        Log.e(TAG, methodName);
    }

    private void onCreate() {
        log("onCreate");
        wifiP2pManager = (WifiP2pManager) mActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        // Without Wi-Fi Direct support the manager is null, and setup stops with channel and
        // mBroadcastReceiver left unset.
        if (wifiP2pManager == null)
            return;
        // Channel callbacks run on the main looper. directActionListener is also passed here as
        // the channel listener, which is how onChannelDisconnected reaches it.
        channel = wifiP2pManager.initialize(mActivity, mActivity.getMainLooper(), directActionListener);
        // The receiver shares this manager and channel so it can query P2P state and report events
        // to directActionListener. DirectBroadcastReceiver's filter decides which broadcasts it
        // gets.
        mBroadcastReceiver = new DirectBroadcastReceiver(wifiP2pManager, channel, directActionListener);
        mActivity.registerReceiver(mBroadcastReceiver, DirectBroadcastReceiver.getIntentFilter());
        log("onCreateEnd");
    }

    /**
     * Releases in order: detach the listener and unbind, unregister the receiver, stop the
     * service, remove the group, then close the channel.
     */
    public void onDestroy() {
        if (mFileSendService != null) {
            mFileSendService.setProgressChangListener(null);
        }
        mActivity.unbindService(serviceConnection);
        mActivity.unregisterReceiver(mBroadcastReceiver);
        mActivity.stopService(new Intent(mActivity, FileSendService.class));

        // A group is removed only if this device became its owner, since only that case sets the
        // flag.
        if (connectionInfoAvailable) {
            removeGroup();
        }
        // Channel.close needs API 27. It comes last so that the removeGroup request above is
        // issued on an open channel.
        channel.close();
    }



    /**
     * WifiP2pConfig.Builder needs API 29, hence the annotation. The lint suppression leaves it to
     * the caller to hold the Wi-Fi Direct permissions. The Builder requires the network name to
     * begin with "DIRECT-" and two more characters.
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void createGroup() {
        WifiP2pConfig config = new WifiP2pConfig.Builder()
                .setNetworkName("DIRECT-xhb")
                .setPassphrase("123456789")
                .build();

        // The listener fires later on the main looper. Success only means the request was
        // accepted; the group's formation arrives afterwards through onConnectionInfoAvailable.
        wifiP2pManager.createGroup(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                log("createGroup onSuccess");
                showToast("onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                log("createGroup onFailure: " + error2String(reason));
                showToast("onFailure");
            }
        });
    }

    /**
     * Asks the framework to tear down the current group. onDestroy calls this only when this
     * device owns one.
     */
    public void removeGroup() {
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                log("removeGroup onSuccess");
                // The service, once bound, is told on success and failure alike, so it drops its
                // side of the group either way.
                if (mFileSendService != null) {
                    mFileSendService.removeGroup();
                }
                showToast("onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                log("removeGroup onFailure" + error2String(reason));
                if (mFileSendService != null) {
                    mFileSendService.removeGroup();
                }
                showToast("onFailure");
            }
        });
    }

    private BroadcastReceiver mBroadcastReceiver;


    protected void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns an ActionListener reason code into readable text. For example, BUSY (2) gives "error
     * code:2\n the framework is busy and unable to service the request". ERROR and any unknown
     * code share the internal-error text.
     */
    private String error2String(int error) {
        String msg = "error code:" + error + "\n ";
        switch (error) {
            case WifiP2pManager.BUSY:
                msg += "the framework is busy and unable to service the request";
                break;

            case WifiP2pManager.P2P_UNSUPPORTED:
                msg += "p2p is unsupported on the device";
                break;

            case WifiP2pManager.ERROR:
            default:
                msg += "due to an internal error";
                break;
        }
        return msg;
    }

    /**
     * Receives P2P events from DirectBroadcastReceiver and from the channel. Only
     * onConnectionInfoAvailable and onDisconnection change state; the other callbacks just log.
     */
    private final DirectActionListener directActionListener = new DirectActionListener() {
        @Override
        public void wifiP2pEnabled(boolean enabled) {
            log("wifiP2pEnabled: " + enabled);
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
            log("onConnectionInfoAvailable          isGroupOwner：" + wifiP2pInfo.isGroupOwner);
            // Ignores connection info until a group exists. Only a group owner sets the flag and
            // starts the service; a client does neither.
            if (!wifiP2pInfo.groupFormed)
                return;
            if (wifiP2pInfo.isGroupOwner) {
                connectionInfoAvailable = true;
                // startService is issued only after binding has produced the service. Info that
                // arrives before the bind completes still sets the flag but starts nothing.
                if (mFileSendService != null) {
                    mActivity.startService(new Intent(mActivity, FileSendService.class));
                }
            }
        }

        @Override
        public void onDisconnection() {
            connectionInfoAvailable = false;
            log("onDisconnection");
        }

        @Override
        public void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice) {
            log("onSelfDeviceAvailable");
        }

        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList) {
            log("onPeersAvailable,size:" + wifiP2pDeviceList.size());
            for (WifiP2pDevice device : wifiP2pDeviceList) {
                log(device.toString());
            }
        }

        @Override
        public void onChannelDisconnected() {
            log("onChannelDisconnected");
        }
    };


    /**
     * Checks storage first and asks for location only once storage is granted, so each call makes
     * at most one request. Reaching the location check needs a second call after storage is
     * granted.
     */
    public void checkLocationPermission() {
        boolean storageGranted = checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storageGranted) {
            boolean locationGranted = checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);

            if (locationGranted) {
                Log.e(TAG, "权限没有问题，别瞎想了");
            } else {
                Log.e(TAG, "位置权限 没有");
                requestLocationPermission();
            }
        } else {
            Log.e(TAG, "读写权限 没有");
            requestStoragePermission();
        }

    }

    /**
     * check apply some permissions
     *
     * @param permission
     * @return true mean get the permission
     */
    private boolean checkPermission(Context context, String permission) {
        // Returns false for a null context. Context.checkSelfPermission needs API 23.
        boolean result = false;

        if (context == null)
            return result;

        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }

        return result;
    }

    private void requestLocationPermission() {

        // Request code 1 marks the location request in the Activity's onRequestPermissionsResult;
        // the storage request uses 2.
        mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    private void requestStoragePermission() {

        mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                2);
    }

    /**
     * Passes the text straight to the bound service, so this relies on onServiceConnected having
     * already run.
     */
    public void sendMessage(String msg) {
        mFileSendService.sendMessage(msg);
    }

    public void sendZipMsg(){
        // Only the type is set. Gson leaves out null fields by default, so the JSON carries
        // "type":"zip" plus any non-null defaults of SocketBaseModel.
        SocketBaseModel zip = new SocketBaseModel();
        zip.setType("zip");

        mFileSendService.sendMessage(new Gson().toJson(zip,SocketBaseModel.class));
    }

    public void sendMediaMsg(){
        SocketBaseModel video = new SocketBaseModel();
        video.setType("video");
    }
}
