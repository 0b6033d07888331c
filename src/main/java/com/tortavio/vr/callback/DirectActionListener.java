/*
 * Declares the callbacks that DirectBroadcastReceiver uses to report Wi-Fi P2P state, connection,
 * own-device and peer-list changes. Because it extends WifiP2pManager.ChannelListener, each
 * implementer must also handle onChannelDisconnected.
 */
package com.tortavio.vr.callback;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Collection;

public interface DirectActionListener extends WifiP2pManager.ChannelListener {
    /**
     * Wi-Fi P2P 启用状态变化.
     *
     * @param enabled is wifi p2p enabled
     */
    void wifiP2pEnabled(boolean enabled);

    void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo);

    void onDisconnection();

    void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice);

    void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList);

}
