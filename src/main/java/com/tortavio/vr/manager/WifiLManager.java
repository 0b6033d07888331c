package com.tortavio.vr.manager;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi 网络信息
 */
public class WifiLManager {

    /**
     * The dotted address of the DHCP server of the Wi-Fi network this device is on, the group
     * owner's on a P2P group; "0.0.0.0" when there is none.
     */
    public static String getHotspotIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        int address = dhcpInfo == null ? 0 : dhcpInfo.serverAddress;
        // DhcpInfo keeps the address with its first byte lowest.
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "."
                + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
    }
}
