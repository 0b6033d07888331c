/*
 * Holds two shared constants: a string prefix and a port number.
 */
package com.tortavio.vr.common;

/**
 * 常量
 */
public class Constants {

    public static final String PREFIX = "com.tortavio.vr";

    public static final int PORT = 1995;
}
