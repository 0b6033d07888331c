// Stand-in for Megvii's face-verification service and camera, neither of which is here. It checks the
// token and the model file, then reports a failed detection (no camera) unless a test asked for success.
package com.megvii.lv5.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class MegLiveManager {

    public static final int SUCCESS = 1000;
    public static final int ERROR_BIZ_TOKEN = 1001;
    public static final int ERROR_MODEL = 1002;
    public static final int ERROR_NO_CAMERA = 1003;

    private static final MegLiveManager INSTANCE = new MegLiveManager();

    private String nextData;
    private String nextLivenessFile;

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tests only: the next detection succeeds with this data and liveness file.
     */
    public void succeedNextDetection(String data, String livenessFilePath) {
        nextData = data;
        nextLivenessFile = livenessFilePath;
    }

    public void startDetect(Context context, MegLiveDetectConfig config, MegLiveDetectListener listener) {
        if (TextUtils.isEmpty(config.getBizToken())) {
            listener.onPreDetectFinish(ERROR_BIZ_TOKEN, "bizToken is empty");
            return;
        }
        String modelPath = config.getModelPath();
        if (modelPath == null || !new File(modelPath).isFile() || !new File(modelPath).canRead()) {
            listener.onPreDetectFinish(ERROR_MODEL, "model file is not readable: " + modelPath);
            return;
        }
        listener.onPreDetectFinish(SUCCESS, "");
        if (nextData == null) {
            listener.onDetectFinish(ERROR_NO_CAMERA, "no camera", null);
            return;
        }
        String data = nextData;
        String livenessFile = nextLivenessFile;
        nextData = null;
        nextLivenessFile = null;
        listener.onDetectFinish(SUCCESS, "", data);
        listener.onLivenessFileCallback(livenessFile);
    }
}
