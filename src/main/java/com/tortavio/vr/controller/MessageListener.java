/*
 * Callbacks for an unzipped archive with its JSON and folder, socket connection success, a sent
 * message and media progress text.
 */
package com.tortavio.vr.controller;

public interface MessageListener {
    void onUnZip(String json,String folder);
    void onSocketConnectSucceed();
    void onMessageSendSucc();

    void onMediaProgress(String progress);
}
