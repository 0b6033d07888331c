/*
 * Maps a permission category to Android permission strings, checks through XXPermissions whether
 * they are already granted, and otherwise requests them, reporting the outcome to an
 * OnCheckPermissionListener. The type-based checkPermission builds the list and hands it to the
 * list-based overload only when something is missing. That overload runs the request and turns its
 * grant or denial callbacks into onSuccess or onRejected.
 */
package com.tortavio.vr.util;

import android.content.Context;
import android.os.Build;

import com.tortavio.vr.callback.OnCheckPermissionListener;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检查
 */
public class PermissionChecker {

    public static final int TYPE_STORAGE = 1;
    public static final int TYPE_RECORD = 2;
    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * 按类型检查权限
     */
    public void checkPermission(int type, OnCheckPermissionListener listener) {
        List<String> permissionsList = new ArrayList<>();
        // 如果页面没有对应权限，就申请
        switch (type) {
            case TYPE_STORAGE:
                permissionsList.addAll(getStoragePermissionsList());
                break;

            case TYPE_RECORD:
                permissionsList.addAll(getRecordPermissionsList());
                break;
        }
        // On this path the listener must be non-null, since onSuccess is called on it directly
        // when everything is already granted.
        if (hasPermission(permissionsList)) {
            // 有权限
            listener.onSuccess();
        } else {
            // 检查
            checkPermission(permissionsList, listener);
        }
    }

    public void checkPermission(List<String> permissionsList, OnCheckPermissionListener listener) {

        // 申请
        XXPermissions.with(context).permission(permissionsList).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // onSuccess fires only when every requested permission was granted; a partial
                // grant reports nothing from this callback.
                if (all && listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // When never is true, XXPermissions.startPermissionActivity is called with the
                // denied permissions before the rejection is reported; in both branches the
                // listener receives onRejected.
                if (never) {
                    XXPermissions.startPermissionActivity(context, permissions);
                    if (listener != null) {
                        listener.onRejected();
                    }
                } else {
                    if (listener != null) {
                        listener.onRejected();
                    }
                }
            }
        });
    }

    /**
     * 验证是否有权限
     */
    public boolean hasPermission(List<String> permissionsList) {
        return XXPermissions.isGranted(context, permissionsList);
    }

    /**
     * 存储权限权限list
     */
    private List<String> getStoragePermissionsList() {
        List<String> permissionsList = new ArrayList<>();
        // From Android 11 (API 30) on, storage is requested as MANAGE_EXTERNAL_STORAGE alone;
        // older versions ask for the read and write pair instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionsList.add("android.permission.MANAGE_EXTERNAL_STORAGE");
        } else {
            permissionsList.add("android.permission.READ_EXTERNAL_STORAGE");      // 读写权限
            permissionsList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return permissionsList;
    }

    /**
     * 录音权限权限list
     */
    private List<String> getRecordPermissionsList() {
        List<String> permissionsList = new ArrayList<>();
        permissionsList.add("android.permission.RECORD_AUDIO");
        return permissionsList;
    }
}
