package com.tortavio.vr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.tortavio.vr.callback.OnCheckPermissionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PermissionChecker checker = new PermissionChecker(unity);
    private final List<String> answers = new ArrayList<>();
    private final OnCheckPermissionListener listener = new OnCheckPermissionListener() {
        @Override
        public void onSuccess() {
            answers.add("onSuccess");
        }

        @Override
        public void onRejected() {
            answers.add("onRejected");
        }
    };

    @Before
    public void setUp() {
        // Android's part: the shared storage, and all-files access left to its permission, as after install.
        ShadowEnvironment.addExternalDir("storage");
        unity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                unity.getApplicationInfo().uid, unity.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /** Android's permission dialog: the user answers for the permissions it asked about. */
    private void answerDialog(boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(unity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(unity.getApplication()).grantPermissions(names);
        }
        shadowOf(unity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private boolean settingsOpened() {
        Intent started = shadowOf(unity).getNextStartedActivity();
        return started != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction());
    }

    @Test
    public void recordingIsAskedForAndGranted() {
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        answerDialog(true);

        assertEquals(List.of("onSuccess"), answers);
        assertTrue(checker.hasPermission(List.of(Manifest.permission.RECORD_AUDIO)));
    }

    @Test
    public void grantedPermissionsNeedNoDialog() {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        checker.checkPermission(PermissionChecker.TYPE_STORAGE, listener);

        assertEquals(List.of("onSuccess"), answers);
        assertNull(shadowOf(unity).getNextStartedActivityForResult());
    }

    @Test
    public void aDenialRejectsAndADenialForGoodAlsoOpensSettings() {
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        answerDialog(false);
        assertEquals(List.of("onRejected"), answers);
        assertFalse(settingsOpened());

        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        answerDialog(false);
        assertEquals(List.of("onRejected", "onRejected"), answers);
        assertTrue(settingsOpened());
    }

    @Test
    public void allFilesAccessIsNoDialogSoStorageIsDeniedForGood() {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        checker.checkPermission(PermissionChecker.TYPE_STORAGE, listener);

        assertEquals(List.of("onRejected"), answers);
        assertTrue(settingsOpened());
        assertFalse(checker.hasPermission(List.of(Manifest.permission.MANAGE_EXTERNAL_STORAGE)));
    }
}
