/*
 * Runs FaceIDActivity.StartDetect under Robolectric and checks what reaches Unity's FaceID object,
 * read back from the log under UnityPlayer.TAG. StartDetect copies the model asset to external
 * storage, reports each step, runs pre-detection and then detection. With no camera, detection
 * fails unless the liveness manager was first primed to succeed.
 */
package com.cyrevo.faceid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.megvii.lv5.sdk.manager.MegLiveManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceIDActivityTest {

    /**
     * The same activity is passed as both of StartDetect's activity arguments.
     */
    private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

    /** What Unity's "FaceID" object received, as "Method: value". */
    private static List<String> faceIdMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith("FaceID.")) {
                messages.add(item.msg.substring("FaceID.".length()));
            }
        }
        return messages;
    }

    @Test
    public void startDetectCopiesTheModelAndReportsEachStepToUnity() throws Exception {
        FaceIDActivity.StartDetect("biz-token", unity, unity);

        File model = new File(unity.getExternalFilesDir("megvii"), "model/faceidmodel.bin");
        try (InputStream asset = unity.getAssets().open("faceidmodel.bin")) {
            // The copied model must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(model.toPath()));
        }
        // Order matters: two log lines, then pre-detection with code 1000, then detection failing
        // with 1003 because the test device has no camera.
        assertEquals(List.of("SDKLog: 开始人脸识别: biz-token", "SDKLog: 模型保存路径: " + model.getAbsolutePath(),
                "OnPreDetectFinish: errorCode: 1000, errorMessage: ",
                "OnDetectFailed: errorCode: 1003, errorMessage: no camera"), faceIdMessages());
    }

    @Test
    public void anEmptyTokenStopsBeforeDetection() {
        FaceIDActivity.StartDetect("", unity, unity);

        List<String> messages = faceIdMessages();
        // An empty token stops after the two log lines and a pre-detection error 1001, so no
        // detection message follows.
        assertEquals(3, messages.size());
        assertEquals("OnPreDetectFinish: errorCode: 1001, errorMessage: bizToken is empty", messages.get(2));
    }

    @Test
    public void aSuccessfulDetectionForwardsItsDataAndFile() {
        MegLiveManager.getInstance().succeedNextDetection("{\"result\":\"pass\"}", "/data/liveness.jpg");
        FaceIDActivity.StartDetect("biz-token", unity, unity);

        List<String> messages = faceIdMessages();
        // The first three messages are the same start-up steps, so the success callbacks sit at
        // indexes 3 and 4.
        assertEquals(List.of("OnDetectFinish: {\"result\":\"pass\"}", "OnLivenessFileCallback: /data/liveness.jpg"),
                messages.subList(3, 5));
    }
}
