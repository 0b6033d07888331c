/*
 * Runs a TCP client session for sending files to, and receiving files from, one peer over a single
 * socket. onStartCommand can copy a picked media Uri into the cache and hash it, then connects to
 * the peer and starts receiveFile. receiveFile repeatedly reads a serialized FileTransfer header
 * followed by exactly that many raw bytes, then checks each saved file's MD5 and unzips zip
 * packages. In the other direction, JSON messages read by getServerMessage choose a zip or video
 * to build, and sendFile writes its header and bytes while a 400 ms scheduler reports progress.
 * The socket, streams, fileTransfer and the byte counters are shared by these threads; clean
 * resets them, and isConnect keeps a second start from opening another session.
 */
package com.tortavio.vr.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tortavio.vr.common.Constants;
import com.tortavio.vr.common.Logger;
import com.tortavio.vr.controller.MediaListController;
import com.tortavio.vr.controller.MediaReader;
import com.tortavio.vr.controller.MessageListener;
import com.tortavio.vr.manager.WifiLManager;
import com.tortavio.vr.model.FileTransfer;
import com.tortavio.vr.model.SocketBaseModel;
import com.tortavio.vr.model.VrMediaBean;
import com.tortavio.vr.util.FileUtil;
import com.tortavio.vr.util.Md5Util;
import com.tortavio.vr.util.ZipUtils;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listeners are optional, and each callback is skipped while its listener is null.
 * onStartCopyFile and the outer failure report run on the calling thread of onStartCommand; the
 * other callbacks come from worker or scheduler threads.
 */
public class FileReceiveService extends Service {

    private static final String TAG = "FileReceiveService";
    private static final String ACTION_START_SEND = "com.tortavio.vr.service.action.startSend";
    private static final String EXTRA_PARAM_FILE_TRANSFER = "com.tortavio.vr.service.extra.FileUri";
    private static final String EXTRA_PARAM_IP_ADDRESS = "com.tortavio.vr.service.extra.IpAddress";
    private static final String EXTRA_PARAM_TYPE = "com.tortavio.vr.service.extra.type";

    /**
     * The speed formula divides by PERIOD / 1000.0, so speeds stay in KB/s if this interval
     * changes.
     */
    private static final int PERIOD = 400;//进度回调间隔时间

    public static final int TYPE_ZIP = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_PHOTO = 2;

    private ObjectOutputStream objectOutputStream;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * total counts bytes of the current file moved so far and tempTotal holds its value at the
     * previous tick; the transfer thread writes total while the scheduler thread reads both.
     */
    private long total, tempTotal = 0;
    /**
     * Set by buildMediaTransfer, buildZipTransfer or initStream, and read by the send, receive and
     * progress code; clean sets it back to null.
     */
    private FileTransfer fileTransfer;
    private Date startTime;
    private Socket mSocket;
    private OnSendProgressChangListener progressChangListener;

    /**
     * Set when onStartCommand begins a session and cleared only by disConnected or a failed
     * connection thread, so starts in between are ignored.
     */
    private boolean isConnect = false;

    private MessageListener mMessageListener;

    public void setMessageListener(MessageListener messageListener) {
        mMessageListener = messageListener;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public FileReceiveService getService() {
            return FileReceiveService.this;
        }
    }

    /**
     * Holds at most one single-thread scheduler, because startCallback stops the previous one
     * before making a new one.
     */
    private ScheduledExecutorService callbackService;

    /**
     * Resets the start time and counters, then reports progress every PERIOD ms until stopCallback
     * runs; the transfer loop only has to add to total.
     */
    private void startCallback() {
        stopCallback();
        startTime = new Date();
        total = 0;
        tempTotal = 0;
        callbackService = Executors.newScheduledThreadPool(1);
        Runnable runnable = () -> {
            FileTransfer transfer = fileTransfer;
            if (transfer != null) {
                long fileSize = transfer.getFileSize();
                // For a 2,048,000-byte file with total 512,000 this gives 25; an empty file
                // reports 100 at once, which also avoids dividing by zero.
                int progress = fileSize == 0 ? 100 : (int) (total * 100 / fileSize);
                long periodBytes = total - tempTotal;
                double currentSpeed = 0;
                long currentLeftTime = 0;
                if (periodBytes > 0) {
                    //1秒1000/PERIOD 次
                    currentSpeed = periodBytes / 1024.0 / (PERIOD / 1000.0);
                    // With 409,600 bytes in one tick the speed is 400 KB / 0.4 s = 1000 KB/s, and
                    // 1,536,000 bytes left gives 1500 KB / 1000 = 1.5, truncated to 1 s.
                    currentLeftTime = (long) ((fileSize - total) / 1024.0 / currentSpeed);
                }

                long transferTime = 0;
                double averageSpeed = 0;
                long averageLeftTime = 0;
                if (startTime != null) {
                    long currentTime = new Date().getTime();
                    transferTime = (currentTime - startTime.getTime()) / 1000;//传输时间
                    // transferTime is in whole seconds, so during the first second it is 0 and
                    // both average values stay 0.
                    if (transferTime > 0) {
                        averageSpeed = total / 1024.0 / transferTime;
                        averageLeftTime = (long) ((fileSize - total) / 1024.0 / averageSpeed);//剩余时间
                    }
                }

                // Taken after the speed is computed so the next tick measures only the bytes that
                // arrive during that tick.
                tempTotal = total;

                if (progressChangListener != null) {
                    progressChangListener.onProgressChanged(fileTransfer, transferTime, progress,
                            currentSpeed, currentLeftTime, averageSpeed, averageLeftTime);
                }
            }
        };
        // The zero initial delay makes the first report arrive immediately, usually with progress
        // 0.
        callbackService.scheduleAtFixedRate(runnable, 0, PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Logs the caller's stack each time a scheduler is stopped.
     */
    private void stopCallback() {
        if (callbackService != null) {
            Log.e(TAG, Log.getStackTraceString(new Throwable()));
            if (!callbackService.isShutdown()) {
                // shutdownNow also interrupts a tick that is still running, so no report is
                // scheduled after this.
                callbackService.shutdownNow();
            }
            callbackService = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A session is already open or starting, so this start changes nothing.
        if (isConnect) return super.onStartCommand(intent, flags, startId);
        isConnect = true;
        try {
            // Closes whatever an earlier session left open and resets the counters before the new
            // session uses them.
            clean();
            String hostAddress = intent.getStringExtra(EXTRA_PARAM_IP_ADDRESS);
            Log.e(TAG, "IP地址：" + hostAddress);
            if (progressChangListener != null) {
                progressChangListener.onStartCopyFile();
            }
            String fileUri = intent.getStringExtra(EXTRA_PARAM_FILE_TRANSFER);

            // Copying, hashing and waiting for the hotspot address run off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Copies and hashes the media first, so fileTransfer is ready before the
                        // socket exists; with no Uri it returns at once.
                        buildMediaTransfer(fileUri);
                        String address = hostAddress;
                        // Retries up to five times with one second between attempts; after that
                        // the last address is used as it stands.
                        int i = 0;
                        // 热点地址未就绪时重试获取
                        while (address.equals("0.0.0.0") && i < 5) {
                            Log.e(TAG, "ip 异常，重新获取 : " + address);
                            address = WifiLManager.getHotspotIpAddress(FileReceiveService.this);
                            i++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.e(TAG, "hostAddress:" + address + "  port:" + Constants.PORT);
                        Log.e(TAG, "socket connect start");
                        // Blocks until the peer accepts or the connect fails, and a failure takes
                        // the catch below.
                        mSocket = new Socket(address, Constants.PORT);
                        Log.e(TAG, "socket connect succ");
                        if (mMessageListener != null) {
                            mMessageListener.onSocketConnectSucceed();
                        }
                        // Returns immediately, because receiveFile reads on its own thread.
                        receiveFile();
                        Log.e(TAG, "filesend: connect succ");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The next start of the service tries again.
                        isConnect = false;
                        if (progressChangListener != null) {
                            progressChangListener.onTransferFailed(fileTransfer, e);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            // Reached only when setting up the worker thread fails, before any connection attempt.
            e.printStackTrace();
            if (progressChangListener != null) {
                progressChangListener.onTransferFailed(fileTransfer, e);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name joins two random numbers from 0 to 9999, so 42 and 7 give "427.mp4", the same as 4
     * and 27; an existing file of that name is reused and overwritten by copyFile.
     */
    private String getOutputFilePath(Context context, Uri inputUri) throws Exception {
        String outputFilePath = context.getExternalCacheDir().getAbsolutePath() + File.separatorChar + new Random().nextInt(10000)
                + new Random().nextInt(10000) + ".mp4";
        File outputFile = new File(outputFilePath);
        if (!outputFile.exists()) {
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
        }
        Uri output = Uri.fromFile(outputFile);
        //获取输出的文件路径
        copyFile(context, inputUri, output);
        return outputFilePath;
    }

    /**
     * Copy file to outputPath
     *
     * @throws NullPointerException if InputStream for given input Uri is null
     * @throws IOException          if can't copy file
     */
    private void copyFile(@NonNull Context context, @NonNull Uri inputUri,
                          @NonNull Uri outputUri) throws NullPointerException, IOException {
        Log.e(TAG, "inputUri:" + inputUri.toString() + "  \n  outputUri:" + outputUri.toString());

        // Both streams close when the block ends, including when the null check throws.
        try (InputStream is = context.getContentResolver().openInputStream(inputUri);
             OutputStream outputStream = new FileOutputStream(outputUri.getPath())) {
            if (is == null) {
                throw new NullPointerException("InputStream for given input Uri is null");
            }

            // Copy file from input path to output path
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read reports the end of the stream.
            while ((length = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        }
        Log.e(TAG, "copy succ");
    }

    /**
     * Clearing isConnect lets the next onStartCommand open a new session.
     */
    public void disConnected() {
        isConnect = false;
        clean();
    }

    /**
     * Replaces fileTransfer with a model of the cached copy. Name, size and path come from that
     * copy, and the MD5 is computed before it returns, so callers can send as soon as it
     * completes.
     */
    private void buildMediaTransfer(String fileUri) throws Exception {
        if (TextUtils.isEmpty(fileUri)) return;
        String outputFilePath = getOutputFilePath(this, Uri.parse(fileUri));
        File file = new File(outputFilePath);
        fileTransfer = new FileTransfer();
        fileTransfer.setFileName(file.getName());
        // The size is read after the copy, so it is the copied length the receiver limits its
        // reads to.
        fileTransfer.setFileSize(file.length());
        fileTransfer.setFilePath(outputFilePath);
        Logger.e(TAG, "MD5码为空，开始计算文件的MD5码");
        if (progressChangListener != null) {
            progressChangListener.onStartComputeMD5();
        }
        fileTransfer.setMd5(Md5Util.getMd5(new File(fileTransfer.getFilePath())));
        Log.e(TAG, "计算结束，文件的MD5码值是：" + fileTransfer.getMd5());
        Log.e(TAG, "fileTransfer:" + fileTransfer.toString());
    }

    /**
     * Same as buildMediaTransfer, but the model describes the zip file that MediaListController
     * holds, and nothing is copied first.
     */
    private void buildZipTransfer() throws Exception {
        MediaListController mediaListController = MediaListController.getInstance(this);
        File outFile = mediaListController.getOutFile();
        fileTransfer = new FileTransfer();
        fileTransfer.setFileName(outFile.getName());
        fileTransfer.setFileSize(outFile.length());
        fileTransfer.setFilePath(outFile.getAbsolutePath());
        Logger.e(TAG, "MD5码为空，开始计算文件的MD5码");
        if (progressChangListener != null) {
            progressChangListener.onStartComputeMD5();
        }
        fileTransfer.setMd5(Md5Util.getMd5(new File(fileTransfer.getFilePath())));
        Log.e(TAG, "计算结束，文件的MD5码值是：" + fileTransfer.getMd5());
        Log.e(TAG, "fileTransfer:" + fileTransfer.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clean();
    }

    /**
     * Closes the socket and all streams, then resets progress state. A field is nulled only if its
     * close succeeds, so a failed close leaves it set for the next call.
     */
    public void clean() {
        Log.e(TAG, Log.getStackTraceString(new Throwable()));
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (objectOutputStream != null) {
            try {
                objectOutputStream.close();
                objectOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
                fileOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stopping the scheduler before zeroing the counters keeps a last tick from reporting
        // values that are being reset.
        stopCallback();
        total = 0;
        tempTotal = 0;
        startTime = null;
        fileTransfer = null;
    }

    /**
     * Starts this service to perform action Transfer File with the given parameters.
     */
    public static void startActionTransfer(Context context, int type, String fileUri, String ipAddress) {
        Intent intent = new Intent(context, FileReceiveService.class);
        intent.setAction(ACTION_START_SEND);
        intent.putExtra(EXTRA_PARAM_TYPE, type);
        intent.putExtra(EXTRA_PARAM_FILE_TRANSFER, fileUri);
        intent.putExtra(EXTRA_PARAM_IP_ADDRESS, ipAddress);
        context.startService(intent);
    }

    /**
     * Without a file Uri, buildMediaTransfer returns at once and the service goes straight to
     * connecting.
     */
    public static void startActionTransfer(Context context, String ipAddress) {
        Intent intent = new Intent(context, FileReceiveService.class);
        intent.setAction(ACTION_START_SEND);
        intent.putExtra(EXTRA_PARAM_IP_ADDRESS, ipAddress);
        context.startService(intent);
    }

    public void setProgressChangListener(OnSendProgressChangListener progressChangListener) {
        this.progressChangListener = progressChangListener;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FileType {
    }

    /**
     * For a send, onProgressChanged fires repeatedly and ends with a progress of 100, then
     * onTransferSucceed. A failure at any step reports onTransferFailed with the fileTransfer
     * known at that moment, which may be null.
     */
    public interface OnSendProgressChangListener {

        void onStartCopyFile();

        void onStartComputeMD5();

        /**
         * @param fileTransfer    当前传输的文件
         * @param transferTime    已传输时间(s)
         * @param progress        文件传输进度
         * @param currentSpeed    当前传输速度
         * @param currentLeftTime 当前预计剩余传输时间
         * @param averageSpeed    平均传输速度(kb/s)
         * @param averageLeftTime 按平均速度预计剩余传输时间(s)
         */
        void onProgressChanged(FileTransfer fileTransfer, long transferTime, int progress,
                               double currentSpeed, long currentLeftTime, double averageSpeed, long averageLeftTime);

        /**
         * 传输成功
         */
        void onTransferSucceed(FileTransfer fileTransfer);

        /**
         * 传输失败
         */
        void onTransferFailed(FileTransfer fileTransfer, Exception exception);
    }

    /**
     * Writes the serialized header and then the raw file bytes on one socket stream, the same
     * layout receiveFile reads. fileTransfer must already be built and mSocket connected.
     */
    public void sendFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    outputStream = mSocket.getOutputStream();
                    // The header goes first so the receiver learns the size and MD5 before any
                    // file bytes arrive.
                    objectOutputStream = new ObjectOutputStream(outputStream);
                    objectOutputStream.writeObject(fileTransfer);
                    inputStream = new FileInputStream(new File(fileTransfer.getFilePath()));
                    startCallback();
                    int length;
                    byte[] bytes = new byte[512];
                    while ((length = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, length);
                        // Counting after each write lets the scheduler see bytes that have reached
                        // the socket stream.
                        total = total + length;
                    }
                    inputStream.close();
                    stopCallback();
                    Log.e(TAG, "文件发送成功");
                    if (progressChangListener != null) {
                        // A final report with progress 100 and zeroed speeds, because the
                        // scheduler is already stopped and may not have seen the last bytes.
                        progressChangListener.onProgressChanged(fileTransfer, 0, 100, 0, 0, 0, 0);
                        progressChangListener.onTransferSucceed(fileTransfer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopCallback();
                    if (progressChangListener != null) {
                        progressChangListener.onTransferFailed(fileTransfer, e);
                    }
                }
            }
        }).start();
    }

    /**
     * Writes the message as UTF-8 bytes on its own thread; it does nothing while no socket exists,
     * and a write error is only logged.
     */
    public void sendMessage(String msg) {
        Log.e(TAG, "send hash:" + this + "   msg:" + msg);
        if (mSocket == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream outputStream = null;
                try {
                    outputStream = mSocket.getOutputStream();
                    outputStream.write(msg.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                    if (mMessageListener != null) {
                        mMessageListener.onMessageSendSucc();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads from the socket input on a new thread until the peer closes it; if getInputStream
     * fails, the thread is started with a null stream.
     */
    public void getServerMessage() {
        InputStream socketInputStream = null;
        try {
            socketInputStream = mSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream messageInputStream = socketInputStream;
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            @Override
            public void run() {
                // Reads until the connection ends.
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((length = messageInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                        Log.e(TAG, "获取服务器消息：" + out.toString());
                        // The whole buffered text is handed to SocketBaseModel.handleEnded on each
                        // read, which calls onReceiveMessage with any message it finds.
                        SocketBaseModel.handleEnded(out, message -> onReceiveMessage(message));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Chooses the reply by the JSON "type" field: "zip" builds and sends the zip, "video" sends
     * one video, and any other type or unparsable text is ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void onReceiveMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String type = jsonObject.optString("type");
            if ("zip".equals(type)) {
                onReceiveSendZip();
            } else if ("video".equals(type)) {
                onReceiveSendVideo(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the local video whose id matches the request; if none matches, nothing is sent and no
     * callback fires.
     */
    private void onReceiveSendVideo(String message) {

        SocketBaseModel socketBaseModel = new Gson().fromJson(message, SocketBaseModel.class);
        String id = socketBaseModel.getId();
        Log.e(TAG, "msg:" + message + "   id:" + id);
        VrMediaBean videoModel = null;
        // Scans the full video list from MediaReader on every request and stops at the first
        // match.
        for (VrMediaBean vrMediaBean : MediaReader.INSTANCE.getAllVideo(this)) {
            if (vrMediaBean.getId().equals(id)) {
                videoModel = vrMediaBean;
                break;
            }
        }
        if (videoModel == null) return;
        try {
            buildMediaTransfer(videoModel.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is sent rather than an earlier or empty file model.
            return;
        }
        sendFile();
    }

    /**
     * The zip is built asynchronously; only completion leads to a send, and an error is dropped
     * without any callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void onReceiveSendZip() {
        Observer<Object> zipObserver = new Observer<Object>() {

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull Object o) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
            }

            // Runs when the zip file is ready, builds its model and hash, then sends it; a build
            // failure skips the send.
            @Override
            public void onComplete() {
                try {
                    Log.e(TAG, "zip onComplete");
                    buildZipTransfer();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                sendFile();
            }
        };
        MediaListController.getInstance(this).getZipFile().subscribe(zipObserver);
    }

    /**
     * Runs on a new thread and stores the socket input in the shared inputStream, which initStream
     * reads headers from. The loop keeps receiving file after file until the stream ends or a step
     * throws.
     */
    private void receiveFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    inputStream = mSocket.getInputStream();
                    initStream();
                    byte[] bytes = new byte[1024];
                    int length;
                    // Reads no further than the current file's end: the next file's header follows it.
                    while ((length = inputStream.read(bytes, 0, (int) Math.min(bytes.length, fileTransfer.getFileSize() - total))) != -1) {
                        fileOutputStream.write(bytes, 0, length);
                        total = total + length;
                        // For a 2,500-byte file the reads ask for 1024, 1024 and then 452 bytes,
                        // and total reaching 2,500 ends that file. A 0-byte file asks for 0 bytes,
                        // which returns 0, so it completes at once.
                        if (total >= fileTransfer.getFileSize()) {
                            fileOutputStream.close();
                            // Starts the hash check on another thread so reading of the next file
                            // is not held up.
                            receiveFileSucceed(fileTransfer);
                            Log.e(TAG, "文件大小超过原始文件：" + total);
                            // Reads the next header and opens its file; if that throws, the catch
                            // below ends the loop.
                            initStream();
                        }
                    }
                    // Reached when the stream ends in the middle of a file's bytes.
                    Log.e(TAG, "文件接收成功");
                    stopCallback();
                    if (progressChangListener != null) {
                        progressChangListener.onProgressChanged(fileTransfer, 0, 100, 0, 0, 0, 0);
                        progressChangListener.onStartComputeMD5();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "文件接收 Exception: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Reads the next file's header and opens its file. Throws when the header cannot be used, since
     * the bytes that follow it can then not be placed.
     */
    private void initStream() throws Exception {
        try {
            // total must start at 0, since the read limit in receiveFile is the file size minus
            // total.
            total = 0;
            ObjectInputStream objectInputStream = new FileTransfer.HeaderInputStream(inputStream);
            fileTransfer = (FileTransfer) objectInputStream.readObject();
            Log.e(TAG, "待接收的文件: " + fileTransfer);

            // All three checks run before a file is opened, so a bad header never creates a file.
            if (fileTransfer == null) throw new IOException("从文件发送端发来的文件模型为null");
            if (TextUtils.isEmpty(fileTransfer.getMd5())) throw new IOException("从文件发送端发来的文件模型不包含MD5码");
            String fileName = fileTransfer.getFileName();
            if (!fileTransfer.hasPlainFileName()) {
                throw new IOException("从文件发送端发来的文件名无效: " + fileName);
            }
            MediaListController mediaListController = MediaListController.getInstance(this);
            // Files land directly under MediaListController's base directory, which is created if
            // absent.
            FileUtil.createOrExistsDir(mediaListController.getBaseFile());
            file = new File(mediaListController.getBaseFile(), fileName);
            // Any earlier file with the same name is removed, so the new bytes start from an empty
            // file.
            FileUtil.delete(file);
            Logger.e(TAG, "file:" + file.getAbsolutePath());
            fileOutputStream = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Output for the file now being received; initStream opens it and receiveFile closes it when
     * the byte count is reached.
     */
    FileOutputStream fileOutputStream;

    /**
     * The file now being received; it is replaced by each header that initStream reads.
     */
    File file = null;

    /**
     * Hashes the saved file and acts only when the hash matches the header's MD5; on a mismatch
     * nothing is reported.
     */
    private void receiveFileSucceed(FileTransfer fileTransfer) {
        // The next header opens another file at once, so the check keeps this one.
        File file = this.file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String md5 = Md5Util.getMd5(file);

                if (fileTransfer.getMd5().equals(md5)) {
                    // A zip is unpacked into an emptied output directory, then the text of the
                    // file named "json" in the unpacked folder is passed on with that folder's
                    // path.
                    if ("zip".equals(fileTransfer.getType())) {
                        File inputPath = new File(MediaListController.getInstance(FileReceiveService.this).getBaseFile(), fileTransfer.getFileName());
                        File outputPath = MediaListController.getInstance(FileReceiveService.this).getUnzipOutFile();
                        // Deleting first means files from an earlier unzip do not mix with this
                        // one.
                        FileUtil.delete(outputPath);
                        File outputPathReal = MediaListController.getInstance(FileReceiveService.this).getUnzipOutFileReal();
                        Log.e(TAG, "inputPath:" + inputPath + "   \n outputPath:" + outputPath);
                        ZipUtils.unZipFile(inputPath, outputPath);
                        String json = FileUtil.readTextFromTmpFile(outputPathReal + File.separator + "json");
                        Log.e(TAG, "json:" + json);
                        if (mMessageListener != null) {
                            mMessageListener.onUnZip(json, outputPathReal.getAbsolutePath());
                        }
                    } else {
                        // Any other file type only reports "100" to the message listener.
                        if (mMessageListener != null) {
                            mMessageListener.onMediaProgress("100");
                        }
                    }
                }
            }
        }).start();


    }
}
