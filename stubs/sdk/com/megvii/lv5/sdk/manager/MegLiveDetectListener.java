// Stand-in for Megvii's face-verification SDK: the listener of a detection.
package com.megvii.lv5.sdk.manager;

import com.megvii.lv5.sdk.bean.MegliveLocalFileInfo;

public interface MegLiveDetectListener {

    void onPreDetectFinish(int errorCode, String errorMessage);

    void onDetectFinish(int errorCode, String errorMessage, String data);

    void onLivenessFileCallback(String filePath);

    void onLivenessLocalFileCallBack(MegliveLocalFileInfo megliveLocalFileInfo);
}
