// Stand-in for the Wi-Fi radio: a Robolectric shadow of WifiP2pManager for the calls that Robolectric
// lacks (discoverPeers, requestPeers, requestDeviceInfo, Channel.close). It answers with what the run
// told it: the peers in range and this device. Use it with
// @Config(shadows = {ShadowWifiRadio.class, ShadowWifiRadio.ShadowChannel.class}).
package com.brarofen.vr.host;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiRadio extends ShadowWifiP2pManager {

    private static final List<WifiP2pDevice> peersInRange = new ArrayList<>();
    private static WifiP2pDevice thisDevice;

    /** A device that discovery can find, available for a connection. */
    public static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** The devices that discovery finds from now on. */
    public static void setPeersInRange(WifiP2pDevice... peers) {
        peersInRange.clear();
        peersInRange.addAll(Arrays.asList(peers));
    }

    public static void setThisDevice(WifiP2pDevice device) {
        thisDevice = device;
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peersInRange.clear();
        thisDevice = null;
    }

    /** Answers on the channel's looper, as the radio's service does. */
    private static void post(Runnable answer) {
        Handler handler = ReflectionHelpers.getStaticField(ShadowWifiP2pManager.class, "handler");
        handler.post(answer);
    }

    /** Succeeds, or fails with the code given to setNextActionFailure. */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
                ClassParameter.from(WifiP2pManager.ActionListener.class, listener));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(peersInRange));
        post(() -> listener.onPeersAvailable(peers));
    }

    @Implementation
    protected void requestDeviceInfo(WifiP2pManager.Channel channel, WifiP2pManager.DeviceInfoListener listener) {
        WifiP2pDevice device = thisDevice;
        post(() -> listener.onDeviceInfoAvailable(device));
    }

    /** Robolectric's channels have no connection to the radio's service, so closing one has nothing to release. */
    @Implements(WifiP2pManager.Channel.class)
    public static class ShadowChannel {
        @Implementation
        protected void close() {
        }
    }
}
