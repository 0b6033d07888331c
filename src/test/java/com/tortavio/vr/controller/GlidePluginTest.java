/*
 * Checks that GlidePlugin.loadImage hands back an image file's path and its bytes as a PNG at a
 * reduced size, or reports failure for a missing file. Glide answers on its own threads and posts
 * to the main looper, so each test pumps the looper until the listener records an answer. Glide's
 * singleton is torn down after each test so that no state carries over.
 */
package com.tortavio.vr.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.tortavio.vr.callback.OnLoadImageListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlidePluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final OnLoadImageListener listener = new OnLoadImageListener() {
        @Override
        public void onLoad(String imgPath, byte[] bytes) {
            answers.add(imgPath);
            // On success the path and the bytes are appended in that order, so index 0 is the path
            // and index 1 is the bytes.
            answers.add(bytes);
        }

        @Override
        public void onLoadFailed() {
            answers.add("onLoadFailed");
        }
    };

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Glide decodes on its own threads: runs the main looper until an answer comes (10 s at most). */
    private void awaitAnswer() throws InterruptedException {
        for (int tries = 0; tries < 200 && answers.isEmpty(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void loadsAnImageAsPngDownsampledToTheAskedSize() throws Exception {
        File image = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new GlidePlugin(context).loadImage(image.getAbsolutePath(), 50, 50, listener);
        awaitAnswer();

        assertEquals(image.getAbsolutePath(), answers.get(0));
        // A PNG file: its signature, then the IHDR chunk with width and height. Glide's default
        // downsampling keeps the picture just large enough to cover the 50 x 50 box.
        ByteBuffer png = ByteBuffer.wrap((byte[]) answers.get(1));
        assertEquals(0x89504E47, png.getInt(0));
        // Width sits at offset 16 and height at offset 20. Halving 200 x 100 gives 100 x 50, which
        // still covers 50 on both sides; halving again would drop the height to 25.
        assertEquals(100, png.getInt(16));
        assertEquals(50, png.getInt(20));
    }

    @Test
    public void aMissingFileFails() throws Exception {
        new GlidePlugin(context).loadImage(new File(context.getCacheDir(), "gone.png").getAbsolutePath(), 50, 50, listener);
        awaitAnswer();

        // A failure records only its marker, with no path or bytes.
        assertEquals(List.of("onLoadFailed"), answers);
    }
}
