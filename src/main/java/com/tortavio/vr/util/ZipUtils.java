/*
 * Packs a file tree into a zip archive and unpacks an archive into a folder, both through one
 * shared stream copy. zipFile walks the tree depth first with addEntry, which builds each entry
 * name by appending child names to the root's name with "/". unZipFile resolves each entry against
 * the target folder, drops any whose canonical path leaves it, and creates parent folders before
 * writing.
 */
package com.tortavio.vr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩与解压
 */
public class ZipUtils {

    /**
     * Zips a folder, or one file, into zip. Entries start with the folder's own name, so
     * CalfCover/json stays CalfCover/json.
     */
    public static void zipFile(File src, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addEntry(src, src.getName(), out);
        }
    }

    private static void addEntry(File file, String name, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // A folder with no listable children still gets a "name/" entry so that it reappears
            // on unpacking; without it an empty folder would vanish from the archive.
            if (children == null || children.length == 0) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                return;
            }
            for (File child : children) {
                addEntry(child, name + "/" + child.getName(), out);
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        out.closeEntry();
    }

    /**
     * Unpacks zip into folder. An entry that would land outside folder is skipped. Returns false
     * when the archive cannot be read.
     */
    public static boolean unZipFile(File zip, File folder) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // The trailing separator stops a sibling folder from passing the prefix test: with
            // folder /data/out, an entry "../out2/x" resolves to /data/out2/x, which starts with
            // /data/out but not with /data/out/.
            String root = folder.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    FileUtil.createOrExistsDir(target);
                    continue;
                }
                // Files may arrive without entries for their folders, so the parent is created
                // before each write.
                FileUtil.createOrExistsDir(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // copy stops there and the loop moves on to the next entry.
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
