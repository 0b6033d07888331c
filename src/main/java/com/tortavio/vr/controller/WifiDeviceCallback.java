/*
 * Callbacks reporting, as strings, a received zip with its JSON and folder, connection success,
 * device lists, this device's info, media progress and interruption reasons.
 */
package com.tortavio.vr.controller;

public interface WifiDeviceCallback {
    void onReceiveZip(String json, String folder);
    void onConnectSucceed();

    void receiveAllDevice(String devices);

    void getMyDeviceInfo(String device);

    void getMediaProgress(String progress);

    void interruptReason(String reason);
}
