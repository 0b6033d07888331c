package com.tortavio.vr.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Header of one file on the transfer socket: written with an object stream, followed by the
 * file's bytes.
 */
public class FileTransfer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private long fileSize;
    private String filePath;
    private String md5;
    // "zip" or "video"
    private String type;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Whether the name is a plain file name, one that stays inside the folder it is put in. */
    public boolean hasPlainFileName() {
        return fileName != null && !fileName.isEmpty() && fileName.equals(new File(fileName).getName())
                && !".".equals(fileName) && !"..".equals(fileName);
    }

    /** Reads a header from the socket, and refuses any class but FileTransfer. */
    public static class HeaderInputStream extends ObjectInputStream {

        public HeaderInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!FileTransfer.class.getName().equals(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "unexpected class in file model");
            }
            return super.resolveClass(desc);
        }
    }

    @Override
    public String toString() {
        return "FileTransfer{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", filePath='" + filePath + '\'' +
                ", md5='" + md5 + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
