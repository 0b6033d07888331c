/*
 * Compresses a Bitmap in the given format and quality into an in-memory byte array, writes those
 * bytes to the given path, and returns the same bytes to the caller.
 */
package com.tortavio.vr.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {
    /**
     * 图片保存
     *
     * @param b                 待保存的Bitmap对象
     * @param file              保存至
     * @param outputFormat      格式
     * @param outputQuality     质量
     */
    public static byte[] saveBitmap(Bitmap b, String file, Bitmap.CompressFormat outputFormat, int outputQuality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileOutputStream fout = null;
        try {
            // A null bitmap skips all work and ends in the final return of null, as does any
            // exception thrown while compressing, creating or writing the file.
            if (b != null) {
                //压缩数据
                b.compress(outputFormat, outputQuality, baos);
                byte[] bytes = baos.toByteArray();
                File f = new File(file);
                // Any existing file is deleted and recreated first, and the stream opens without
                // append, so the file holds only the new bytes.
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                fout = new FileOutputStream(f, false);
                fout.write(bytes);
                return bytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.flush();
                    fout.close();
                }
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
