/*
 * Builds, in the app's external cache directory, a zip holding video thumbnails and a JSON list of
 * the videos. getZipFile clears the CalfCover folder and the old Cover.zip. It then creates one
 * Observable per video that saves a JPEG thumbnail named by the video id, plus one that writes the
 * whole list as JSON, and merges them. When all of them complete, the folder is zipped into
 * Cover.zip. The path helpers give the folder, the zip, and an Unzip folder with its CalfCover
 * subfolder. A single shared instance holds the application context.
 */
package com.tortavio.vr.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.tortavio.vr.model.VrMediaBean;
import com.tortavio.vr.util.FileUtil;
import com.tortavio.vr.util.ImageUtil;
import com.tortavio.vr.util.ZipUtils;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaListController {

    private static final String TAG = "MediaListController";


    /**
     * Created lazily on the first getInstance call; later calls ignore their context argument.
     */
    private static MediaListController instance;

    private Context mContext;

    public static final String NAME_CALF_COVER = "CalfCover";
    public static final String NAME_JSON = "json";

    public File getBaseFile(){
        // getExternalCacheDir can return null when external storage is unavailable, and then these
        // path helpers throw.
        return new File(mContext.getExternalCacheDir().getPath() + File.separator + NAME_CALF_COVER);
    }

    public File getOutFile(){
        return new File(mContext.getExternalCacheDir().getPath() + File.separator + "Cover.zip");
    }

    public File getUnzipOutFile(){
        return new File(mContext.getExternalCacheDir().getPath() + File.separator + "Unzip");
    }

    public File getUnzipOutFileReal(){
        return new File(mContext.getExternalCacheDir().getPath() + File.separator + "Unzip"+ File.separator+NAME_CALF_COVER);
    }

    /**
     * The trailing separator lets callers append a file name directly. For example, id 42 gives
     * <cache>/CalfCover/42.jpg.
     */
    public String getFileBasePath(){
        return getBaseFile().getAbsolutePath()+File.separator;
    }



    private MediaListController(Context context) {
        // The application context is used so the static instance does not hold an Activity.
        mContext = context.getApplicationContext();
    }


    public static MediaListController getInstance(Context context) {

        if (instance == null) {
            instance = new MediaListController(context);
        }
        return instance;
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    public Observable<Object> getZipFile() {

        // Starts from an empty folder so thumbnails of videos that no longer exist don't end up in
        // the zip. The old zip is deleted as well.
        if(FileUtil.exists(getBaseFile())) {
            FileUtil.delete(getBaseFile());
        }
        FileUtil.delete(getOutFile());
        FileUtil.createOrExistsDir(getBaseFile());

        // The video list is read synchronously on the caller's thread when getZipFile is called,
        // not when the Observable is subscribed.
        List<VrMediaBean> list=MediaReader.INSTANCE.getAllVideo(mContext);
        List<Observable<Object>> listObservable = new ArrayList<>();
            for (VrMediaBean bean:list){
                listObservable.add(Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Object> emitter) throws Exception {

                        // Each thumbnail is named by video id, so a repeated id overwrites the
                        // earlier file.
                        String filePath =getFileBasePath()+bean.getId()+".jpg";
                        ImageUtil.saveBitmap(MediaReader.INSTANCE.getImageThumbnail(mContext, Uri.parse(bean.getUrl())),filePath,
                                Bitmap.CompressFormat.JPEG, 100);
                        // you must call emitter.onComplete when current Observable is complete.
                        emitter.onComplete();
                    }
                }));
            }
        listObservable.add(Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Object> emitter) throws Exception {
                        // The list is written to a file named "json" with no extension, next to
                        // the thumbnails, so it goes into the same zip.
                        String filePath =getFileBasePath()+NAME_JSON;
                        FileUtil.saveString2File(new Gson().toJson(list),filePath);
                        // you must call emitter.onComplete when current Observable is complete.
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
        );
            // The thumbnail sources run one after another on the subscribing io thread, while the
            // JSON source may run alongside them. merge completes only after all sources complete,
            // so zipping sees every file. An error from any source skips the zip, and an
            // IOException while zipping reaches the subscriber's onError.
            return Observable.merge(listObservable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnComplete(new Action() {
                        // Runs on an io thread because of observeOn, and before onComplete reaches
                        // the subscriber, so the subscriber sees completion only after Cover.zip
                        // is written.
                        @Override
                        public void run() throws Exception {
                            Log.e("xhb","zip succ");
                            try {
                                ZipUtils.zipFile(getBaseFile(),getOutFile());

                            }catch (IOException e){
                                e.printStackTrace();
                                throw e;
                            }

                            Log.e("xhb","zip succ2");
                        }
            });
    }
}
