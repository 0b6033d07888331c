/*
 * Turns the four Wi-Fi P2P system broadcasts into calls on a DirectActionListener. getIntentFilter
 * supplies the matching filter for registration, and onReceive switches on the action. State
 * changes and this device's details are read straight from intent extras. Peer and connection
 * changes instead trigger asynchronous requestPeers or requestConnectionInfo calls on the manager
 * and channel, and their results are forwarded to the listener. The manager, channel and listener
 * are fixed at construction and shared by every broadcast.
 */
package com.tortavio.vr.broadcast;

import static android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_P2P_DEVICE;
import static android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_STATE;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_STATE_ENABLED;
import static android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.tortavio.vr.callback.DirectActionListener;

import java.util.ArrayList;

public class DirectBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "xhbDirectBroadcastReceiver";
    /**
     * Used only to issue the follow-up requests for peers, connection info and device info; the
     * channel must come from this same manager.
     */
    private final WifiP2pManager mWifiP2pManager;
    private final WifiP2pManager.Channel mChannel;
    /**
     * Receives every result of this receiver, both the values read directly from intents and those
     * returned by the asynchronous requests.
     */
    private final DirectActionListener mDirectActionListener;

    public DirectBroadcastReceiver(WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel,
                                   DirectActionListener directActionListener) {
        this.mWifiP2pManager = wifiP2pManager;
        this.mChannel = channel;
        this.mDirectActionListener = directActionListener;
    }

    /**
     * 获取intentFilter.
     */
    public static IntentFilter getIntentFilter() {
        // Each of the four actions added here has a case in onReceive, so a receiver registered
        // with this filter handles everything it is sent.
        IntentFilter intentFilter = new IntentFilter();
        //Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WIFI_P2P_STATE_CHANGED_ACTION);
        //Indicates a change in the list of available peers.
        intentFilter.addAction(WIFI_P2P_PEERS_CHANGED_ACTION);
        //Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WIFI_P2P_CONNECTION_CHANGED_ACTION);
        //Indicates this device's details have changed.
        intentFilter.addAction(WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action cannot match any case, so it is dropped before the switch.
        if (action == null) {
            return;
        }
        switch (action) {
            case WIFI_P2P_STATE_CHANGED_ACTION:
                // The -100 default means a missing extra is treated as "not enabled" and falls
                // into the else branch.
                int wifiP2pState = intent.getIntExtra(EXTRA_WIFI_STATE, -100);
                if (wifiP2pState == WIFI_P2P_STATE_ENABLED) {
                    Log.e(TAG, "广播   当 WLAN P2P 在设备上启用");
                    mDirectActionListener.wifiP2pEnabled(true);
                } else {
                    Log.e(TAG, "广播   当 WLAN P2P 在设备上停用");
                    mDirectActionListener.wifiP2pEnabled(false);
                    // 不支持wifi直联，或者未打开wifi，则清空设备列表
                    ArrayList<WifiP2pDevice> deviceList = new ArrayList<>();
                    // A new empty list is sent so the listener clears any peers it still holds.
                    mDirectActionListener.onPeersAvailable(deviceList);
                }
                break;
            case WIFI_P2P_PEERS_CHANGED_ACTION:
                Log.e(TAG, "广播   当您调用 discoverPeers() 时广播。" +
                        "如果您在应用中处理此 Intent，则通常需要调用 " +
                        "requestPeers() 以获取对等设备的更新列表。");
                // Without fine location permission the peer request is skipped and the listener
                // keeps its previous list.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The result arrives later through the callback, not during onReceive.
                mWifiP2pManager.requestPeers(mChannel, peers -> mDirectActionListener.onPeersAvailable(peers.getDeviceList()));
                break;
            case WIFI_P2P_CONNECTION_CHANGED_ACTION:
                // A missing extra is treated the same as a lost connection, so it reaches
                // onDisconnection.
                NetworkInfo networkInfo = intent.getParcelableExtra(EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.isConnected()) {
                    // Only a connected network asks for group details; the listener gets them
                    // asynchronously.
                    mWifiP2pManager.requestConnectionInfo(mChannel,  info -> {
                        mDirectActionListener.onConnectionInfoAvailable(info);
                    });
                    Log.e(TAG, "广播   已连接p2p设备");
                } else {
                    mDirectActionListener.onDisconnection();
                    Log.e(TAG, "广播   与p2p设备已断开连接");
                }
                break;
            case WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                Log.e(TAG, "广播   本设备的设备信息发生了变化");
                // requestDeviceInfo exists only from Android Q on; its result is only logged, and
                // the listener is fed from the intent extra below on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mWifiP2pManager.requestDeviceInfo(mChannel, new WifiP2pManager.DeviceInfoListener() {
                        @Override
                        public void onDeviceInfoAvailable(@Nullable WifiP2pDevice wifiP2pDevice) {
                            Log.e(TAG, "广播  WifiP2pDevice  \n " + wifiP2pDevice);
                        }
                    });
                }
                // The device from the extra is passed on as-is and may be null if the broadcast
                // carries none.
                WifiP2pDevice device = intent.getParcelableExtra(EXTRA_WIFI_P2P_DEVICE);
                mDirectActionListener.onSelfDeviceAvailable(device);
                break;

        }
    }
}
