/*
 * Callback for a permission check that reports one of two outcomes: granted or rejected.
 */
package com.tortavio.vr.callback;

public interface OnCheckPermissionListener {

    void onSuccess();

    void onRejected();
}
