/*
 * Starts face liveness detection from a Unity game and reports each stage back to Unity.
 * StartDetect copies the bundled model from the app assets to external storage, then builds a
 * detect config from the token, host and model path. It then hands detection to the SDK manager.
 * The listener forwards error codes, result data or file paths to Unity by method name. The
 * fragment lifecycle overrides pass each event to Tracker before the superclass.
 */
package com.cyrevo.faceid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.bytedance.applog.tracker.Tracker;
import com.megvii.lv5.sdk.bean.MegliveLocalFileInfo;
import com.megvii.lv5.sdk.manager.MegLiveDetectConfig;
import com.megvii.lv5.sdk.manager.MegLiveDetectListener;
import com.megvii.lv5.sdk.manager.MegLiveManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FaceIDActivity extends Fragment {
    private static final String HOST = "https://api.megvii.com";

    /**
     * Every message targets the Unity GameObject named "FaceID", so the Unity side needs an object
     * of that name with a method matching each methodName string sent here.
     */
    private static void CallUnity(String methodName, String value)
    {
        UnityPlayer.UnitySendMessage("FaceID", methodName, value);
    }

    public static void StartDetect(String bizToken, Context context, Activity activity)
    {
        CallUnity("SDKLog", "开始人脸识别: " + bizToken);
        MegLiveDetectConfig config = new MegLiveDetectConfig();
        config.setBizToken(bizToken);
        config.setHost(HOST);
        // SaveAssets returns null if the directory cannot be created or the copy fails, and that
        // null is still passed to the config unchanged.
        String modelPath = SaveAssets(activity, "faceidmodel.bin", "model");
        config.setModelPath(modelPath);
        CallUnity("SDKLog", "模型保存路径: " + modelPath);
        MegLiveManager.getInstance().startDetect(context, config, new MegLiveDetectListener() {
            @Override
            public void onPreDetectFinish(int errorCode, String errorMessage) {
                CallUnity("OnPreDetectFinish", "errorCode: " + errorCode + ", errorMessage: " + errorMessage);
            }

            @Override
            public void onDetectFinish(int errorCode, String errorMessage, String data) {
                // 1000 means detection succeeded
                if (errorCode == 1000) {
                    CallUnity("OnDetectFinish", data);
                } else {
                    // Failures arrive as one formatted string, so Unity has to parse the code out
                    // of the text.
                    CallUnity("OnDetectFailed", "errorCode: " + errorCode + ", errorMessage: " + errorMessage);
                }
            }

            @Override
            public void onLivenessFileCallback(String filePath) {
                //用户图片存储路径
                CallUnity("OnLivenessFileCallback", filePath);
            }
            @Override
            public void onLivenessLocalFileCallBack(MegliveLocalFileInfo megliveLocalFileInfo) {
            }
        });
    }

    private static String SaveAssets(Activity activity, String modelName, String modelPath) {
        // Files go under the external files dir, so modelName "faceidmodel.bin" with modelPath
        // "model" ends up at .../megvii/model/faceidmodel.bin.
        File file = new File(activity.getExternalFilesDir("megvii"), modelPath);
        InputStream myInput = null;
        FileOutputStream myOutput = null;

        // If mkdirs fails there is no folder to write into, so null is returned before any stream
        // is opened.
        if (!file.exists()) {
            boolean ok = file.mkdirs();
            if (!ok)
                return null;
        }

        File modelFile = new File(file, modelName);
        try {

            byte[] buffer = new byte[1024];
            // The model file is overwritten on every call, copying the asset 1024 bytes at a time
            // until read returns -1.
            myOutput = new FileOutputStream(modelFile);
            myInput = activity.getAssets().open(modelName);
            int length = myInput.read(buffer);
            while (length != -1) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            return modelFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (myOutput != null) {
                    myOutput.close();
                }
                if (myInput != null) {
                    myInput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after the copy threw; the catch printed the exception, so callers see just
        // null.
        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Tracker is notified first, then the superclass, in this and each lifecycle override
        // below.
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }
}
