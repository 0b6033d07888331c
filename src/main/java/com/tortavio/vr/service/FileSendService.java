/*
 * Runs a TCP file server on the device. Starting the service binds a server socket on
 * Constants.PORT, and a background thread accepts one client and reads its text messages. Each
 * message is JSON whose "type" selects what happens: "zip" builds the archive and sends it,
 * "video" copies the chosen video to the cache and sends it, and "close" tears the session down
 * and restarts listening. A file goes back over the same socket as a serialized FileTransfer
 * header followed by the raw bytes. The sending thread and a 400 ms progress task share mSocket,
 * fileTransfer and the byte counters, and both report to the registered listener.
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
import com.tortavio.vr.model.FileTransfer;
import com.tortavio.vr.model.SocketBaseModel;
import com.tortavio.vr.model.VrMediaBean;
import com.tortavio.vr.util.FileUtil;
import com.tortavio.vr.util.Md5Util;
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSendService extends Service {

    /**
     * Log tag used by every Log.e call in this class.
     */
    private static final String TAG = "xhbFileSendService";
    private static final String ACTION_START_RECEIVE = "com.tortavio.vr.service.action.startReceive";
    /**
     * Progress task interval in milliseconds, also used as the time base for the speed measured
     * over one period.
     */
    private static final int PERIOD = 400;

    /**
     * serverSocket listens for the client; mSocket is the single accepted client, used both to
     * read messages and to write files.
     */
    private ServerSocket serverSocket;
    private Socket mSocket;

    /**
     * Describes the file currently being sent or received. It is set by buildMediaTransfer or
     * buildZipTransfer, read by sendFile and the progress task, and cleared by clean.
     */
    private FileTransfer fileTransfer;

    private FileOutputStream fileOutputStream;
    private ObjectInputStream objectInputStream;
    private InputStream inputStream;

    /**
     * True from startCallback until stopCallback; exposed through isRunning.
     */
    private boolean running;
    private ScheduledExecutorService callbackService;
    private OnReceiveProgressChangListener progressChangListener;
    private Date startTime;
    /**
     * Bytes moved so far in the current transfer. tempTotal holds the value seen at the previous
     * tick, so their difference is the bytes moved in one period.
     */
    private long total;
    private long tempTotal = 0;
    /**
     * Guards onStartCommand so repeated start intents do not rebind the port while a session is
     * open; removeGroup clears it.
     */
    private boolean isConnect = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind; callers use getService to reach this instance
        // and register the listener.
        return new WifiServerBinder();
    }

    /**
     * 开始回调
     */
    private void startCallback() {
        // Stops any earlier executor so two progress tasks never tick together, then resets the
        // counters so the speed is measured from zero.
        stopCallback();
        startTime = new Date();
        total = 0;
        tempTotal = 0;
        running = true;
        // 传输进度回调
        callbackService = Executors.newScheduledThreadPool(1);
        Runnable runnable = () -> {
            if (fileTransfer == null) return;

            long fileSize = fileTransfer.getFileSize();
            // Example: a fileSize of 2,000,000 and a total of 500,000 give 25. A zero-size file
            // reports 100, which avoids dividing by zero.
            int realProgress = fileSize == 0 ? 100 : (int) (total * 100 / fileSize);

            //计算一个周期内发送的字节
            long oneCircleBytes = total - tempTotal;
            double oneCircleSpeed = 0;
            long oneCircleRemainSec = 0;
            //一个周期内发送字节 大于0
            if (oneCircleBytes > 0) {
                //周期速度
                oneCircleSpeed = oneCircleBytes / 1024d / (PERIOD / 1000d);
                oneCircleRemainSec = (long) ((fileSize - total) / 1024d / oneCircleSpeed);
            }

            //文件发送总秒
            long seconds = 0;

            //文件发送总体速度
            double speed = 0;
            //总剩余时间
            long remainSec = 0;
            // startTime is null after clean, so in that case only zeros are reported for the
            // overall figures.
            if (startTime != null) {
                seconds = (new Date().getTime() - startTime.getTime()) / 1000;
                // seconds is whole seconds, so during the first second the overall speed stays 0
                // and the division that gives remainSec is skipped.
                if (seconds > 0) {
                    speed = total / 1024d / seconds;
                    remainSec = (long) ((fileSize - total) / 1024d / speed);
                }
            }
            // Updated only after both calculations, so the next tick measures just its own period.
            tempTotal = total;
            if (progressChangListener != null) {
                progressChangListener.onProgressChanged(fileTransfer, seconds, realProgress,
                        oneCircleSpeed, oneCircleRemainSec, speed, remainSec);
            }
        };

        // An initial delay of 0 makes the first report arrive at once.
        callbackService.scheduleAtFixedRate(runnable, 0, PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts the task, and nulling the field lets the next startCallback create a
     * fresh executor. The stack trace is logged to show the caller.
     */
    private void stopCallback() {
        running = false;
        if (callbackService != null) {
            Log.e(TAG, Log.getStackTraceString(new Throwable()));
            if (!callbackService.isShutdown()) {
                callbackService.shutdownNow();
            }
            callbackService = null;
        }
    }

    /**
     * Called for a "close" message. isConnect is cleared before the restart, so onStartCommand
     * binds a new server socket for the next client.
     */
    public void removeGroup(){
        isConnect = false;
        clean();
        startActionTransfer(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand hash:" + this);
        // Only the first start of a session binds. Later intents only log and return while a
        // client session is open.
        if (!isConnect) {
            isConnect = true;
            //启动service的时候重启 将流清空
            clean();
            try {
                serverSocket = new ServerSocket();
                // Reuse-address is set before bind so the port can be bound again soon after the
                // previous socket closed.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(Constants.PORT));
                // accept blocks, so it runs on its own thread. Only one client is accepted per
                // session.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mSocket = serverSocket.accept();
                            Log.e(TAG, "client accept:" + mSocket);
                            Log.e(TAG, "客户端IP地址 : " + mSocket.getInetAddress().getHostAddress());
                            getServerMessage();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clean();
    }

    /**
     * Closes each resource separately so that one failing close does not skip the rest. A field is
     * nulled only when its close succeeds. It then stops the timer and resets all transfer state.
     */
    private void clean() {
        Log.e(TAG, Log.getStackTraceString(new Throwable()));
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
                mSocket = null;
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
        if (objectInputStream != null) {
            try {
                objectInputStream.close();
                objectInputStream = null;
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
        stopCallback();
        total = 0;
        tempTotal = 0;
        startTime = null;
        fileTransfer = null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * If the service is already running, only onStartCommand runs again for this intent.
     */
    public static void startActionTransfer(Context context) {
        Log.e(TAG, "startActionTransfer");
        Intent intent = new Intent(context, FileSendService.class);
        intent.setAction(ACTION_START_RECEIVE);
        context.startService(intent);
    }

    public void setProgressChangListener(OnReceiveProgressChangListener listener) {
        this.progressChangListener = listener;
    }

    /**
     * Reads a FileTransfer header through FileTransfer.HeaderInputStream, then copies the rest of
     * the socket stream into a file under MediaListController's base directory. It returns without
     * writing when the MD5 is empty or hasPlainFileName is false.
     */
    private void receiveFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    inputStream = mSocket.getInputStream();
                    objectInputStream = new FileTransfer.HeaderInputStream(inputStream);
                    fileTransfer = (FileTransfer) objectInputStream.readObject();
                    Log.e(TAG, "待接收的文件: " + fileTransfer.toString());
                    if (fileTransfer == null) {
                        // 从文件发送端发来的文件模型为null
                        return;
                    }
                    if (TextUtils.isEmpty(fileTransfer.getMd5())) {
                        // 从文件发送端发来的文件模型不包含MD5码
                        return;
                    }
                    String fileName = fileTransfer.getFileName();
                    if (!fileTransfer.hasPlainFileName()) {
                        Log.e(TAG, "从文件发送端发来的文件名无效: " + fileName);
                        return;
                    }
                    File file = new File(MediaListController.getInstance(FileSendService.this).getBaseFile(), fileName);
                    // Any existing file with the same name is removed before writing.
                    FileUtil.delete(file);
                    Logger.e(TAG, "file:" + file.getAbsolutePath());
                    fileOutputStream = new FileOutputStream(file);
                    startCallback();
                    final byte[] bytes = new byte[1024];
                    int len;
                    //读取文件
                    while ((len = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                        total += len;
                    }
                    Log.e(TAG, "文件接收成功");
                    stopCallback();
                    if (progressChangListener != null) {
                        // The final 100% report is sent after the timer stops, so the listener
                        // sees completion even if the last tick missed it.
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
     * Reads the client's messages on a separate thread until the stream returns -1.
     */
    public void getServerMessage() {
        InputStream socketInputStream = null;
        try {
            socketInputStream = mSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final InputStream messageInputStream = socketInputStream;
        new Thread(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.Q)
            @Override
            public void run() {
                try {
                    final byte[] buffer = new byte[1024];
                    int length;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // read until the peer closes the connection
                    while ((length = messageInputStream.read(buffer)) != -1) {
                        // Bytes accumulate in out. SocketBaseModel.handleEnded is given the buffer
                        // and a callback that it calls with each message it extracts.
                        out.write(buffer, 0, length);
                        // msg is used only for logging; toString decodes with the platform default
                        // charset.
                        String msg = out.toString();
                        Log.e(TAG, "获取服务器消息：" + msg);
                        SocketBaseModel.handleEnded(out, message -> onReceiveMessage(message));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 接收监听，发送多线程
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void onReceiveMessage(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            Log.e(TAG, "receive:" + msg);
            String type = object.optString("type");
            //要求一次传输所有压缩包
            if ("zip".equals(type)) {
                onReceiveSendZip();
            } else if ("video".equals(type)) {
                //要求传输指定视频
                onReceiveSendVideo(msg);
            } else if ("close".equals(type)){
                removeGroup();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is read with Gson into SocketBaseModel, then matched by a linear scan of
     * MediaReader's videos. If nothing matches, nothing is sent.
     */
    private void onReceiveSendVideo(String msg) {
        String id = new Gson().fromJson(msg, SocketBaseModel.class).getId();
        Log.e(TAG, "msg:" + msg + "   id:" + id);
        List<VrMediaBean> list = MediaReader.INSTANCE.getAllVideo(this);
        Log.e(TAG, "size:" + list.size());
        VrMediaBean sendBean = null;
        for (VrMediaBean bean : list) {
            if (bean.getId().equals(id)) {
                sendBean = bean;
                break;
            }
        }
        Log.e(TAG, "sendBean:" + sendBean);
        if (sendBean == null) return;
        try {
            Log.e(TAG, "url:" + sendBean.getUrl());
            buildMediaTransfer(sendBean.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is sent rather than an earlier or empty file model.
            return;
        }
        sendFile();
    }

    /**
     * Waits for getZipFile to complete before building and sending. onError is empty, so a failed
     * zip gets no reply.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void onReceiveSendZip() {
        MediaListController.getInstance(this).getZipFile()
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Object o) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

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
                });
    }

    /**
     * Writes the UTF-8 bytes of msg on a new thread and adds no terminator of its own, so msg goes
     * out exactly as given.
     */
    public void sendMessage(String msg) {
        Log.e(TAG, "send hash:" + this);
        OutputStream socketOutputStream = null;
        try {
            socketOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final OutputStream messageOutputStream = socketOutputStream;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
                    messageOutputStream.write(bytes);
                    messageOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Copies the content URI into a cache file first, so the size, the MD5 and the bytes that
     * sendFile streams all come from that copy. An empty path returns without building a model.
     */
    private void buildMediaTransfer(String inputFilePath) throws Exception {
        if (TextUtils.isEmpty(inputFilePath)) {
            return;
        }
        String outputFilePath = getOutputFilePath(this, Uri.parse(inputFilePath));
        File file = new File(outputFilePath);
        fileTransfer = new FileTransfer();
        fileTransfer.setFileName(file.getName());
        fileTransfer.setFileSize(file.length());
        fileTransfer.setFilePath(outputFilePath);
        fileTransfer.setType("video");
        Logger.e(TAG, "MD5码为空，开始计算文件的MD5码");
        // The listener is told before hashing because hashing a large file blocks this thread.
        if (progressChangListener != null) {
            progressChangListener.onStartComputeMD5();
        }
        fileTransfer.setMd5(Md5Util.getMd5(new File(fileTransfer.getFilePath())));
        Log.e(TAG, "计算结束，文件的MD5码值是：" + fileTransfer.getMd5());
        Log.e(TAG, "fileTransfer:" + fileTransfer.toString());
    }

    /**
     * Uses the file returned by getOutFile once getZipFile has completed. The type "zip" lets the
     * receiver tell it apart from "video".
     */
    private void buildZipTransfer() throws Exception {
        File outFile = MediaListController.getInstance(this).getOutFile();
        fileTransfer = new FileTransfer();
        fileTransfer.setFileName(outFile.getName());
        fileTransfer.setFileSize(outFile.length());
        fileTransfer.setType("zip");
        fileTransfer.setFilePath(outFile.getAbsolutePath());
        Logger.e(TAG, "MD5码为空，开始计算文件的MD5码");
        if (progressChangListener != null) {
            progressChangListener.onStartComputeMD5();
        }
        fileTransfer.setMd5(Md5Util.getMd5(new File(fileTransfer.getFilePath())));
        Log.e(TAG, "计算结束，文件的MD5码值是：" + fileTransfer.getMd5());
        Log.e(TAG, "fileTransfer:" + fileTransfer.toString());
    }

    /**
     * Writes the header with Java serialization and then the raw file bytes on the same stream, in
     * 512-byte chunks. The file is opened into the inputStream field so that clean can close it.
     */
    public void sendFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream outputStream = mSocket.getOutputStream();
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
                    //序列化
                    objectOutputStream.writeObject(fileTransfer);
                    inputStream = new FileInputStream(new File(fileTransfer.getFilePath()));
                    startCallback();
                    final byte[] bytes = new byte[512];
                    int len;
                    while ((len = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);
                        total += len;
                    }
                    inputStream.close();
                    stopCallback();
                    Log.e(TAG, "文件发送成功");
                    if (progressChangListener != null) {
                        // A final 100% is reported before success for the same reason as in
                        // receiveFile.
                        progressChangListener.onProgressChanged(fileTransfer, 0, 100, 0, 0, 0, 0);
                        progressChangListener.onTransferSucceed(fileTransfer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the timer is stopped and the listener receives the exception.
                    stopCallback();
                    if (progressChangListener != null) {
                        progressChangListener.onTransferFailed(fileTransfer, e);
                    }
                }
            }
        }).start();
    }

    /**
     * The name joins two random ints from 0 to 9999; for example 42 and 7305 give "427305.mp4" in
     * the external cache directory. Missing directories and the file are created first, and an
     * existing file is overwritten by the copy.
     */
    private String getOutputFilePath(Context context, Uri uri) throws Exception {
        String outputFilePath = context.getExternalCacheDir().getAbsolutePath() + File.separatorChar
                + new Random().nextInt(10000)
                + new Random().nextInt(10000) + ".mp4";
        File outputFile = new File(outputFilePath);
        if (!outputFile.exists()) {
            File parent = outputFile.getParentFile();
            parent.mkdirs();
            outputFile.createNewFile();
        }

        copyFile(context, uri, Uri.fromFile(outputFile));
        return outputFilePath;
    }

    /**
     * try-with-resources closes both streams. A null stream from the resolver is turned into a
     * NullPointerException, and the loop stops when read returns 0 or less.
     */
    private void copyFile(Context context, Uri inputUri, Uri outputUri) throws NullPointerException, IOException {
        Log.e(TAG, "inputUri:" + inputUri.toString() + "  \n  outputUri:" + outputUri.toString());
        try (InputStream inputStream = context.getContentResolver().openInputStream(inputUri);
             OutputStream output = new FileOutputStream(outputUri.getPath())) {
            if (inputStream == null) {
                throw new NullPointerException("InputStream for given input Uri is null");
            }
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        }
        Log.e(TAG, "copy succ");
    }

    /**
     * These callbacks are invoked from the progress executor or the transfer threads, never on the
     * main thread.
     */
    public interface OnReceiveProgressChangListener {
        void onProgressChanged(FileTransfer transfer, long seconds, int progress,
                               double oneCircleSpeed, long oneCircleRemainingSec,
                               double speed, long remainingSec);

        void onStartComputeMD5();

        void onTransferSucceed(FileTransfer transfer);

        void onTransferFailed(FileTransfer transfer, Exception exception);
    }

    /**
     * Returns the enclosing service, so a bound client can call sendMessage, sendFile and
     * setProgressChangListener directly.
     */
    public class WifiServerBinder extends Binder {
        public FileSendService getService() {
            return FileSendService.this;
        }
    }
}
