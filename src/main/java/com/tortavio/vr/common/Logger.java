/*
 * Writes error-level log lines, silently skipping any call whose tag or message is null or empty.
 */
package com.tortavio.vr.common;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志打印
 */
public class Logger {


    public static void e(String tag, String msg) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
            return;
        }
        Log.e(tag, msg);
    }

}
