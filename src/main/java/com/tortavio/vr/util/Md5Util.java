/*
 * Computes the MD5 digest of a file's contents and renders it as a lowercase hexadecimal string,
 * returning null if opening or reading the file throws.
 */
package com.tortavio.vr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /** 文件转MD5 */
    public static String getMd5(File file) {
        InputStream inputStream = null;
        try{
            int readSize;
            byte[] dataBytes = new byte[2048];
            inputStream = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            while(true) {
                // Reads in 2048-byte chunks, and only the bytes actually read go into the digest;
                // the loop ends when read returns -1 at end of stream.
                readSize = inputStream.read(dataBytes);
                if (readSize > 0) {
                    messageDigest.update(dataBytes, 0, readSize);
                } else {
                    break;
                }
            }
            inputStream.close();
            byte[] digestBytes = messageDigest.digest();
            return md5ToString(digestBytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 转换MD5 */
    private static String md5ToString(byte[] md5Bytes){
        StringBuilder resultSb = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            // Masking with 0xff turns the signed byte into 0..255; a value below 16 gets a leading
            // zero, so 10 becomes "0a", every byte yields two characters, and the 16-byte digest
            // gives 32 characters.
            int bt = md5Byte & 0xff;
            if (bt < 16) {
                resultSb.append("0");
            }
            resultSb.append(Integer.toHexString(bt));
        }
        return resultSb.toString();
    }
}
