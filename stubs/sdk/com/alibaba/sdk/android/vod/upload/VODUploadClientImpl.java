// Replacement for Aliyun's VOD service and its upload SDK: it keeps a list of files and "uploads" them,
// in order and on a thread of its own, into <files dir>/vod/<videoId>/, where videoId is the MD5 of the
// file's content.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;
import com.aliyun.vod.log.core.AliyunLoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public class VODUploadClientImpl {

    private static final String TAG = "VODUploadClient";
    private static final int CHUNK = 64 * 1024;

    private final File storeDir;
    private final List<UploadFileInfo> files = new ArrayList<>();
    private VodHttpClientConfig config;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expiration;
    private VODUploadCallback callback;

    private Thread runner;
    private boolean started;
    private boolean paused;
    private boolean stopped;

    public VODUploadClientImpl(Context context) {
        storeDir = new File(context.getFilesDir(), "vod");
    }

    public void setVodHttpClientConfig(VodHttpClientConfig config) {
        // The settings are stored and never read, so the retry count and timeouts change nothing
        // here; in the SDK they apply to its network requests to the service.
        this.config = config;
    }

    public void init(String accessKeyId, String accessKeySecret, String securityToken, String expiration,
                     VODUploadCallback callback) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.expiration = expiration;
        this.callback = callback;
    }

    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    public synchronized void deleteFile(int index) {
        if (index >= 0 && index < files.size()) {
            files.remove(index).setStatus(UploadFileInfo.STATUS_CANCELED);
        }
    }

    public synchronized void clearFiles() {
        for (UploadFileInfo info : files) {
            info.setStatus(UploadFileInfo.STATUS_CANCELED);
        }
        files.clear();
    }

    public synchronized void cancelFile(int index) {
        if (index >= 0 && index < files.size()) {
            files.get(index).setStatus(UploadFileInfo.STATUS_CANCELED);
        }
    }

    /**
     * Puts a cancelled file back in the queue; a started client uploads it.
     */
    public synchronized void resumeFile(int index) {
        if (index >= 0 && index < files.size() && files.get(index).getStatus() == UploadFileInfo.STATUS_CANCELED) {
            files.get(index).setStatus(UploadFileInfo.STATUS_INIT);
            if (started && !stopped) {
                start();
            }
        }
    }

    public synchronized void start() {
        started = true;
        stopped = false;
        paused = false;
        if (runner != null && runner.isAlive()) {
            return;
        }
        runner = new Thread(this::run, TAG);
        runner.start();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    private void run() {
        UploadFileInfo info;
        while ((info = next()) != null) {
            upload(info);
        }
    }

    private synchronized UploadFileInfo next() {
        if (stopped) {
            return null;
        }
        for (UploadFileInfo info : files) {
            if (info.getStatus() == UploadFileInfo.STATUS_INIT) {
                info.setStatus(UploadFileInfo.STATUS_UPLOADING);
                return info;
            }
        }
        return null;
    }

    /**
     * Waits while paused. Returns false when the run was stopped or the file cancelled.
     */
    private synchronized boolean proceed(UploadFileInfo info) {
        while (paused && !stopped && info.getStatus() == UploadFileInfo.STATUS_UPLOADING) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !stopped && info.getStatus() == UploadFileInfo.STATUS_UPLOADING;
    }

    private void upload(UploadFileInfo info) {
        String error = checkCredentials();
        File source = new File(info.getFilePath());
        if (error == null && (!source.isFile() || !source.canRead())) {
            error = "FileNotExist";
        }
        String videoId = error == null ? md5(source) : null;
        if (error == null && videoId == null) {
            error = "FileReadError";
        }
        if (error != null) {
            fail(info, error, error + ": " + info.getFilePath());
            return;
        }
        callback.onUploadStarted(info);
        File target = new File(new File(storeDir, videoId), source.getName());
        target.getParentFile().mkdirs();
        long total = source.length();
        long done = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[CHUNK];
            int length;
            while ((length = in.read(buffer)) != -1) {
                if (!proceed(info)) {
                    log("upload ended before the end of " + source);
                    if (info.getStatus() == UploadFileInfo.STATUS_UPLOADING) {
                        info.setStatus(UploadFileInfo.STATUS_INIT);
                    }
                    return;
                }
                out.write(buffer, 0, length);
                done += length;
                callback.onUploadProgress(info, done, total);
            }
        } catch (IOException e) {
            fail(info, "FileReadError", e.getMessage());
            return;
        }
        info.setStatus(UploadFileInfo.STATUS_SUCCESS);
        log("stored " + target);
        callback.onUploadSucceed(info, new VodUploadResult(videoId, ""));
    }

    private String checkCredentials() {
        if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)
                || TextUtils.isEmpty(securityToken) || TextUtils.isEmpty(expiration)) {
            return "InvalidCredentials";
        }
        try {
            // An expired token ends the file as a failure with code SecurityTokenExpired, whereas
            // the SDK reports it through onUploadTokenExpired and waits for new credentials given
            // to resumeWithToken; this replacement has neither call.
            if (!Instant.parse(expiration).isAfter(Instant.now())) {
                return "SecurityTokenExpired";
            }
        } catch (DateTimeParseException e) {
            return "InvalidExpiration";
        }
        return null;
    }

    private void fail(UploadFileInfo info, String code, String message) {
        info.setStatus(UploadFileInfo.STATUS_FAILURE);
        log(code + " " + message);
        callback.onUploadFailed(info, code, message);
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[CHUNK];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static void log(String message) {
        if (AliyunLoggerManager.isEnabled()) {
            Log.i(TAG, message);
        }
    }
}
