/*
 * Round-trips ZipUtils through a temporary folder: a zipped folder must unzip with its own name as
 * the first path part, and an entry named ../outside.txt must not be written above the target
 * folder.
 */
package com.tortavio.vr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aFolderUnzipsUnderItsOwnName() throws Exception {
        File cover = temp.newFolder("CalfCover");
        FileUtil.saveString2File("[{\"id\":\"7\"}]", new File(cover, "json").getPath());
        File zip = new File(temp.getRoot(), "Cover.zip");
        ZipUtils.zipFile(cover, zip);

        File unzip = new File(temp.getRoot(), "Unzip");
        ZipUtils.unZipFile(zip, unzip);
        // The entry path keeps the folder name, so the text is found at Unzip/CalfCover/json.
        assertEquals("[{\"id\":\"7\"}]", FileUtil.readTextFromTmpFile(new File(unzip, "CalfCover/json").getPath()));
    }

    @Test
    public void anEntryThatLeavesTheFolderIsNotWritten() throws Exception {
        File zip = new File(temp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        ZipUtils.unZipFile(zip, new File(temp.getRoot(), "Unzip"));

        // ../outside.txt resolved from Unzip would land in the temp root, where nothing may
        // appear.
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
    }
}
