// Stand-in for ByteDance's analytics service: every call does nothing.
package com.bytedance.applog.tracker;

import android.app.Fragment;
import android.view.MotionEvent;

public class Tracker {

    public static void dispatchTouchEvent(MotionEvent event) {
    }

    public static void onHiddenChanged(Fragment fragment, boolean hidden) {
    }

    public static void onPause(Fragment fragment) {
    }

    public static void onResume(Fragment fragment) {
    }

    public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
    }
}
