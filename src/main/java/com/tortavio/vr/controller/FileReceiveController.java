/*
 * Runs the receiving side of a Wi-Fi P2P link for one Activity. The constructor gets the P2P
 * manager, opens a channel, registers a DirectBroadcastReceiver wired to directActionListener, and
 * binds FileReceiveService. Broadcast results update the cached peer list and server address, and
 * are relayed as Gson JSON to a single WifiDeviceCallback. When a group forms with this device as
 * a client, a transfer is started toward the group owner's address. Messages go out as JSON
 * SocketBaseModel objects through the bound service; disconnect sends a close message and removes
 * the group one second after the send succeeds. onDestroy releases the receiver, the binding and
 * the channel.
 */
package com.tortavio.vr.controller;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.tortavio.vr.broadcast.DirectBroadcastReceiver;
import com.tortavio.vr.callback.DirectActionListener;
import com.tortavio.vr.model.SocketBaseModel;
import com.tortavio.vr.service.FileReceiveService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileReceiveController {
    /**
     * Updated from WIFI_P2P_STATE_CHANGED broadcasts and false until the first one arrives;
     * enableWifiP2P returns it.
     */
    private boolean wifiP2pEnabled = false;
    private static final String TAG = "FileReceiveController";
    private Activity mActivity;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * Replaced wholesale on each peer update and emptied on connection info or disconnection;
     * always relayed as JSON, never as objects.
     */
    private List<WifiP2pDevice> mWifiP2pDeviceList;
    private WifiDeviceCallback mWifiDeviceCallback;
    private BroadcastReceiver broadcastReceiver;
    private Gson mGson;

    /**
     * Set only when this device joins a group as a client; it stays null until then and is not
     * cleared on disconnection.
     */
    private String serverIp;

    private Handler mHandler; // 主线程Handler
    private FileReceiveService mFileReceiveService;
    /**
     * The cast assumes the bound binder is a FileReceiveService.MyBinder. Once connected, the
     * listener installed here relays service events to mWifiDeviceCallback whenever one is set.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileReceiveService.MyBinder binder = (FileReceiveService.MyBinder) service;
            mFileReceiveService = binder.getService();
            mFileReceiveService.setMessageListener(new MessageListener() {
                @Override
                public void onUnZip(String json, String folder) {
                    if (mWifiDeviceCallback != null) {
                        mWifiDeviceCallback.onReceiveZip(json, folder);
                    }
                }

                @Override
                public void onMediaProgress(String progress) {
                    if (mWifiDeviceCallback != null) {
                        mWifiDeviceCallback.getMediaProgress(progress);

                    }
                }


                @Override
                public void onSocketConnectSucceed() {
                    if (mWifiDeviceCallback != null) {
                        mWifiDeviceCallback.onConnectSucceed();
                    }
                }

                @Override
                public void onMessageSendSucc() {
                    // 发送完成后延迟片刻进行断开连接
                    if(isInterruptMsg){
                        // Reset before scheduling, so only the send that follows disconnect()
                        // leads to a group removal.
                        isInterruptMsg = false;
                        // The 1000 ms delay runs on the main looper, giving the close message time
                        // to leave before the group is torn down.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                realDisconnect();
                            }
                        }, 1000);
                    }

                }
            });
            Log.e(TAG, "onServiceConnected");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the stale service is not used, then a new binding is requested
            // immediately.
            mFileReceiveService = null;
            // 重新绑定一次
            bindService();
            Log.e(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Set by disconnect() and consumed by onMessageSendSucc to decide whether a successful send
     * should end the P2P group.
     */
    private boolean isInterruptMsg = false;//true 需要关闭Socket 链接

    /**
     * initEvent runs before bindService. If no P2P manager exists, the Activity is finished but
     * the service is still bound.
     */
    public FileReceiveController(Activity activity) {
        this.mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
        mWifiP2pDeviceList = new ArrayList<>();
        mGson = new Gson();
        initEvent();
        bindService();
    }

    private void bindService() {
        // BIND_AUTO_CREATE creates the service if needed; mFileReceiveService stays null until
        // onServiceConnected runs.
        Intent intent = new Intent(mActivity, FileReceiveService.class);
        mActivity.bindService(intent,
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initEvent() {
        // 获取WifiP2pManager
        wifiP2pManager = (WifiP2pManager) mActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        // Without a manager the Activity is finished and the channel and receiver are never
        // created, so those fields stay null.
        if (wifiP2pManager == null) {
            mActivity.finish();
            return;
        }
        // 注册wifi p2p到框架。
        channel = wifiP2pManager.initialize(mActivity, mActivity.getMainLooper(), directActionListener);
        // 实例化广播接收者
        broadcastReceiver = new DirectBroadcastReceiver(wifiP2pManager, channel, directActionListener);
        // 注册BroadcastReceiver
        mActivity.registerReceiver(broadcastReceiver, DirectBroadcastReceiver.getIntentFilter());
    }


    /**
     * This one object serves both as the channel listener passed to initialize and as the
     * receiver's callback.
     */
    private final DirectActionListener directActionListener = new DirectActionListener() {
        @Override
        public void wifiP2pEnabled(boolean enabled) {
            wifiP2pEnabled = enabled;
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
            // Once connection info arrives the peer list is emptied and an empty JSON list is
            // pushed to the callback.
            mWifiP2pDeviceList.clear();
            notifyListChanged();// 更新设备列表
            Log.e(TAG, "onConnectionInfoAvailable");
            Log.e(TAG, "onConnectionInfoAvailable " + "groupFormed: " + wifiP2pInfo.groupFormed);
            Log.e(TAG, "onConnectionInfoAvailable " + "isGroupOwner: " + wifiP2pInfo.isGroupOwner);
            Log.e(TAG, "onConnectionInfoAvailable " + "getHostAddress: " + wifiP2pInfo.groupOwnerAddress.getHostAddress());
            Log.e(TAG, "connect:" +
                    "\n" + "是否群主：" + (wifiP2pInfo.isGroupOwner ?
                    "是群主" : "非群主") + "\n" +
                    "群主IP地址：" + wifiP2pInfo.groupOwnerAddress.getHostAddress());
            // 连接成功且不是群主
            if (wifiP2pInfo.groupFormed && !wifiP2pInfo.isGroupOwner) {
                // For example, with groupFormed true and isGroupOwner false, the owner's host
                // address is stored and the transfer service is started toward it; a group owner
                // does neither.
                serverIp = wifiP2pInfo.groupOwnerAddress.getHostAddress();
                FileReceiveService.startActionTransfer(mActivity, wifiP2pInfo.groupOwnerAddress.getHostAddress());
            }
        }

        @Override
        public void onDisconnection() {
            Log.e(TAG, "onDisconnection");
            showToast("处于非连接状态");
            // An empty list is pushed so the UI drops devices from the lost session.
            mWifiP2pDeviceList.clear();
            notifyListChanged(); // 设备断开时，更新面板列表
        }

        @Override
        public void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice) {
            Log.e(TAG, "onSelfDeviceAvailable");
            // 回传本机设备信息
            if (mWifiDeviceCallback != null) {
                // Gson serializes the device as-is; a null device becomes the JSON text "null".
                mWifiDeviceCallback.getMyDeviceInfo(mGson.toJson(wifiP2pDevice));
            }
        }

        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList) {
            Log.e(TAG, "onPeersAvailable deviceList.size :" + wifiP2pDeviceList.size());
            // Clear then addAll makes the cached list mirror the latest peer set exactly, with no
            // leftovers or duplicates.
            mWifiP2pDeviceList.clear();
            mWifiP2pDeviceList.addAll(wifiP2pDeviceList);
            notifyListChanged();
        }

        @Override
        public void onChannelDisconnected() {
            Log.e(TAG, "onChannelDisconnected");
        }
    };

    /**
     * Pushes the whole list as a JSON array. Nothing is sent while no callback is registered, but
     * getWifiDeviceList can still read it.
     */
    private void notifyListChanged() {
        Log.e(TAG, "notifyListChanged 1");
        if (mWifiDeviceCallback != null) {
            Log.e(TAG, "notifyListChanged 2");
            mWifiDeviceCallback.receiveAllDevice(mGson.toJson(mWifiP2pDeviceList));
        }
    }


    /**
     * 销毁广播接收者, and releases the service binding and the P2P channel.
     */
    public void onDestroy() {
        // Undoes the constructor in reverse: the receiver is unregistered, the service is unbound,
        // then the channel is closed.
        mActivity.unregisterReceiver(broadcastReceiver);
        mActivity.unbindService(serviceConnection);
        channel.close();
    }

    // 先发送关闭消息，发送完成后再断开
    public void disconnect() {
        // The flag must be set before sending, because onMessageSendSucc reads it when the close
        // message has gone out.
        isInterruptMsg = true;
        sendCloseMsg();
    }
    private void realDisconnect() {
        // Both outcomes call disConnected, so the service side is told the link ended even when
        // the group removal fails. This needs the service to be bound.
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(int reason) {
                mFileReceiveService.disConnected();
                Log.e(TAG, "disconnect onFailure:" + reason);
            }

            @Override
            public void onSuccess() {
                mFileReceiveService.disConnected();
                Log.e(TAG, "disconnect onSuccess");
            }
        });
    }

    /**
     * 相应设备点击连接，发起对等连接请求.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void connect(WifiP2pDevice device) {
        // A null device is ignored; otherwise only its address is used.
        if (device == null) {
            return;
        }
        // 将device的mac传入，通过addr处理
        connect(device.deviceAddress);
    }

    /**
     * 相应设备点击连接，发起对等连接请求.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void connect(String deviceAddress) {
        // 检查位置权限
        checkLocationPermission();
        Log.e("xhb", "connect  fileSendActivity");

        // Builds a config with a fixed group network name and passphrase; the peer address is set
        // below.
        WifiP2pConfig wifiP2pConfig = new WifiP2pConfig.Builder()
                // P2P客户端将查找的网络ssid
                .setNetworkName("DIRECT-xhb")
                // 匹配上述名称客户端需要提供的密码
                .setPassphrase("123456789")
                .build();
        // Only when the built config has a device address is it replaced with the target address,
        // switched to push-button WPS, and the connection requested.
        if (wifiP2pConfig.deviceAddress != null) {
            wifiP2pConfig.deviceAddress = deviceAddress;
            wifiP2pConfig.wps.setup = WpsInfo.PBC;
            wifiP2pManager.connect(channel, wifiP2pConfig, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.e(TAG, "connect onSuccess");
                }

                @Override
                public void onFailure(int reason) {
                    // The failure code is turned into text for both the toast and the callback.
                    String error = "连接失败: " + error2String(reason);
                    Log.e(TAG, error);
                    showToast(error);
                    if (mWifiDeviceCallback != null) {
                        mWifiDeviceCallback.interruptReason(error2String(reason));
                    }
                }
            });

        }
    }

    /**
     * 扫描设备.
     */
    public void discoverDevice() {
        // The permission check only asks and does not wait. Discovered peers arrive later through
        // the PEERS_CHANGED broadcast, not in onSuccess.
        checkLocationPermission();
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                showToast("Success");
            }

            @Override
            public void onFailure(int reason) {
                String error = "Failure" + error2String(reason);
                showToast(error);
                if (mWifiDeviceCallback != null) {
                    mWifiDeviceCallback.interruptReason(error2String(reason));
                }
            }
        });
    }

    private void showToast(String content) {
        Toast.makeText(mActivity, content, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Reports the last state seen from broadcasts, so it is false until a state broadcast has
     * arrived.
     */
    public boolean enableWifiP2P() {
        return wifiP2pEnabled;
    }

    public void checkLocationPermission() {

        // If the permission is missing, a request is started and the method returns at once; the
        // user's answer goes to the Activity's permission result handling.
        if (checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(TAG, "权限没有问题，别瞎想了");
        } else {
            Log.e(TAG, "位置权限 没有");
            requestLocationPermission();
        }
    }

    /**
     * 判断是否有指定权限
     */
    private boolean checkPermission(Context context, String permission) {
        // A null context counts as not having the permission.
        if (context == null) return false;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取位置权限
     */
    private void requestLocationPermission() {
        // Request code 1 identifies this request in the Activity's result callback.
        mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Returns a JSON snapshot of the cached peers, "[]" when the list is empty.
     */
    public String getWifiDeviceList() {
        return mGson.toJson(mWifiP2pDeviceList);
    }

    /**
     * Null until a group has formed with this device as a client.
     */
    public String getServerIp() {
        return serverIp;
    }

    /**
     * 错误转为字符串.
     *
     * @param errorCode errorCode
     * @return error string
     */
    private String error2String(int errorCode) {
        // For example, reason BUSY yields "error code:2" followed by the busy text; any unknown
        // code uses the internal-error text.
        String errorString = "error code:" + errorCode + "\n ";
        switch (errorCode) {
            case WifiP2pManager.P2P_UNSUPPORTED:
                errorString += "p2p is unsupported on the device";
                break;
            case WifiP2pManager.BUSY:
                errorString += "the framework is busy and unable to service the request";
                break;
            case WifiP2pManager.ERROR:
            default:
                errorString += "due to an internal error";
                break;
        }
        return errorString;
    }

    /**
     * Only one callback is held; a second call replaces the first.
     */
    public void addWifiDeviceCallback(WifiDeviceCallback callback) {
        this.mWifiDeviceCallback = callback;
    }

    /**
     * Requires the service to be bound; mFileReceiveService is null before onServiceConnected and
     * after onServiceDisconnected.
     */
    public void sendMessage(String message) {
        mFileReceiveService.sendMessage(message);
    }

    // 启动发送Zip的消息
    public void sendZipMsg() {
        // Sends a message of type "zip" with no id set.
        SocketBaseModel model = new SocketBaseModel();
        model.setType("zip");
        mFileReceiveService.sendMessage(new Gson().toJson(model, SocketBaseModel.class));
    }

    // 启动发送Video的消息
    public void sendMediaMsg(String id) {
        // Sends a message of type "video" carrying the given id.
        SocketBaseModel model = new SocketBaseModel();
        model.setType("video");
        model.setId(id);
        mFileReceiveService.sendMessage(new Gson().toJson(model, SocketBaseModel.class));
    }
    /**
     * Called directly, this sends the close message without setting isInterruptMsg, so no group
     * removal follows.
     */
    public void sendCloseMsg() {
        SocketBaseModel model = new SocketBaseModel();
        model.setType("close");
        mFileReceiveService.sendMessage(new Gson().toJson(model, SocketBaseModel.class));
    }

}
