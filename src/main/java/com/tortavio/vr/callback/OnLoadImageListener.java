/*
 * Callback for an image load that reports either a path with its bytes or a failure.
 */
package com.tortavio.vr.callback;

/**
 * 图片加载监听
 */
public interface OnLoadImageListener {

    void onLoad(String imgPath , byte[] bytes);

    void onLoadFailed();

}
