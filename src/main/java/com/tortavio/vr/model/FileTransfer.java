package com.tortavio.vr.model;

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
