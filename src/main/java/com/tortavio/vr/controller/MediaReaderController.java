/*
 * Returns MediaReader's video, media and image lists as JSON strings through one shared Gson, and
 * a thumbnail for a URI as JPEG bytes. Each call queries MediaReader again.
 */
package com.tortavio.vr.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tortavio.vr.model.VrMediaBean;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MediaReaderController {
    private Context context;
    private Gson gson;
    public MediaReaderController(Context context){
        this.context = context;
        gson = new Gson();
    }

    public String getAllVideo(){
        List<VrMediaBean> videoList = MediaReader.INSTANCE.getAllVideo(context);
        return  gson.toJson(videoList);
    }

    public String getAlbums(){
        List<VrMediaBean> mediaList = MediaReader.INSTANCE.getAllMedia(context);
        return gson.toJson(mediaList);
    }

    public String getAllImage(){
        List<VrMediaBean> mediaList = MediaReader.INSTANCE.getAllImage(context);
        return gson.toJson(mediaList);
    }

    public byte[] getImageThumbnail( String uriPath){
        // An empty array rather than null is returned when no thumbnail bitmap is available, so
        // callers can test for length 0.
        byte[] response = new byte[]{};
        Bitmap bitmap = MediaReader.INSTANCE.getImageThumbnail(context, Uri.parse(uriPath));
        if(bitmap ==null)
            return response;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 gives the most detail at the largest JPEG size.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);

        return bos.toByteArray();

    }

}
