package com.tortavio.vr.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件操作
 */
public class FileUtil {

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Deletes a file, or a folder with everything in it. An absent file is left alone.
     */
    public static boolean delete(File file) {
        if (!exists(file)) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean createOrExistsDir(File dir) {
        if (dir == null) {
            return false;
        }
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /**
     * Writes text as UTF-8, replacing the file. Returns false when it cannot be written.
     */
    public static boolean saveString2File(String text, String path) {
        try {
            Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readTextFromTmpFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
