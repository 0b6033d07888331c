// Replacement for Android's media store provider (authority "media"), which Robolectric lacks: it keeps
// image and video rows in SQLite, answers queries, inserts and deletes, opens the files, and gives
// thumbnails (an image's own file; a one-colour placeholder for a video, since it decodes no video).
package com.brarofen.vr.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _display_name TEXT, "
            + "mime_type TEXT, date_added INTEGER, date_modified INTEGER, latitude REAL, longitude REAL, "
            + "_size INTEGER, duration INTEGER, _data TEXT, width INTEGER, height INTEGER";

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "external/images/media", IMAGES);
        matcher.addURI(AUTHORITY, "external/images/media/#", IMAGE_ID);
        matcher.addURI(AUTHORITY, "external/video/media", VIDEOS);
        matcher.addURI(AUTHORITY, "external/video/media/#", VIDEO_ID);
        // No name: the rows live in memory, as long as the provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            // Only the four image and video URIs above are matched and any other throws, while
            // Android's media store also serves other collections such as audio and downloads.
            throw new IllegalArgumentException("Unknown media URI: " + uri);
        }
        return code;
    }

    private static boolean isItem(int code) {
        return code == IMAGE_ID || code == VIDEO_ID;
    }

    private static int mediaType(int code) {
        return code <= IMAGE_ID ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /** Images and videos share one table, and so one id space, as on a device. */
    private static String where(int code, String selection) {
        String where = "media_type = ?" + (isItem(code) ? " AND _id = ?" : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(mediaType(code)));
        if (isItem(code)) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return helper.getReadableDatabase().query("files", projection, where(code, selection),
                whereArgs(uri, code, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(code));
        long id = helper.getWritableDatabase().insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().delete("files", where(code, selection),
                whereArgs(uri, code, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0 and no row is changed, while Android's media provider updates the matching rows
        // and returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType = column(uri, MediaStore.MediaColumns.MIME_TYPE);
        return mimeType != null ? mimeType : "vnd.android.cursor.dir/media";
    }

    private String column(Uri uri, String column) {
        if (!isItem(match(uri))) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException("No media file for " + uri);
        }
        // Opened read-only whatever mode is asked for, while Android's media provider can also
        // open an item for writing.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Thumbnails: ContentResolver.loadThumbnail asks for "image/*" with the size in EXTRA_SIZE.
     * Other filters, such as the one openInputStream uses, get the file itself.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        if (match(uri) != VIDEO_ID || !"image/*".equals(mimeTypeFilter)) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        if (column(uri, MediaStore.MediaColumns.DATA) == null) {
            throw new FileNotFoundException("No media file for " + uri);
        }
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        Bitmap placeholder = Bitmap.createBitmap(size == null ? 96 : size.x, size == null ? 96 : size.y,
                Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.rgb(0, 110, 140));
        File file = new File(getContext().getCacheDir(), "thumb_video_" + uri.getLastPathSegment() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            placeholder.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
