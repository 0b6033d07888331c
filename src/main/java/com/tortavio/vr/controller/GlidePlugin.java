/*
 * Loads an image from a path with Glide as a bitmap at a requested size and returns it as PNG
 * bytes through a listener. Glide hands the bitmap to a CustomTarget, and encoding then runs on a
 * cached thread pool so Glide's callback thread is not held up. onLoad is therefore called from a
 * pool thread, while onLoadFailed is called directly from Glide's callback.
 */
package com.tortavio.vr.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tortavio.vr.callback.OnLoadImageListener;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlidePlugin {


    private Context context;
    private ExecutorService executorService;
    private RequestOptions requestOptions;

    public GlidePlugin(Context context) {
        this.context = context;
        // A cached pool creates a thread for each concurrent encode and reuses idle threads.
        executorService = Executors.newCachedThreadPool();
        // DiskCacheStrategy.ALL caches both the source data and the resized result, so a repeat
        // load of the same path and size can skip decoding the original.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

    }



    public void loadImage(final String path, int w, int h, final OnLoadImageListener listener) {
        Glide.with(context)
                .asBitmap()
                .load(path)
                .apply(requestOptions)
                .into(new CustomTarget<Bitmap>(w, h) {

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        listener.onLoadFailed();
                    }

                    @Override
                    public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // PNG is lossless, so the quality value of 100 has no effect, and the
                        // bytes are encoded off the callback thread.
                        executorService.execute(() -> {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            resource.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            listener.onLoad(path, baos.toByteArray());
                        });
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }
}
