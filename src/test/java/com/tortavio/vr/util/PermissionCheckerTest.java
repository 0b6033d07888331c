/*
 * Checks PermissionChecker against a Robolectric activity: each test asks for the record or
 * storage permission, answers the dialog through AndroidSystem where there is one, and then reads
 * the callbacks gathered in answers and whether the app's details settings page was opened. setUp
 * puts storage in its state right after install before any check runs.
 */
package com.tortavio.vr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.brarofen.vr.example.AndroidSystem;
import com.tortavio.vr.callback.OnCheckPermissionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    private final Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PermissionChecker checker = new PermissionChecker(unity);
    /**
     * Filled by listener in call order; a new test instance per test means it starts empty each
     * time.
     */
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
        AndroidSystem.storageAsAfterInstall(unity);
    }

    private boolean settingsOpened() {
        // Takes the next started activity off the queue, so each call looks at a later one.
        Intent started = shadowOf(unity).getNextStartedActivity();
        return started != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction());
    }

    @Test
    public void recordingIsAskedForAndGranted() {
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        AndroidSystem.answerPermissionDialog(unity, true);

        assertEquals(List.of("onSuccess"), answers);
        // After the dialog is granted, hasPermission reports the microphone permission as held.
        assertTrue(checker.hasPermission(List.of(Manifest.permission.RECORD_AUDIO)));
    }

    @Test
    public void grantedStorageNeedsNoDialogNorTheMicrophone() {
        // With all-files access granted in advance, the storage check succeeds at once.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        checker.checkPermission(PermissionChecker.TYPE_STORAGE, listener);

        assertEquals(List.of("onSuccess"), answers);
        // No activity was started for a result, so no dialog was shown.
        assertNull(shadowOf(unity).getNextStartedActivityForResult());
    }

    @Test
    public void aDenialRejectsAndADenialForGoodAlsoOpensSettings() {
        // Rationale true means the user can still be asked again, so a denial only rejects.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        AndroidSystem.answerPermissionDialog(unity, false);
        assertEquals(List.of("onRejected"), answers);
        assertFalse(settingsOpened());

        // Rationale false after a denial counts as denied for good, so the checker also opens the
        // settings page.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        checker.checkPermission(PermissionChecker.TYPE_RECORD, listener);
        AndroidSystem.answerPermissionDialog(unity, false);
        assertEquals(List.of("onRejected", "onRejected"), answers);
        assertTrue(settingsOpened());
    }

    @Test
    public void allFilesAccessIsNoDialogSoStorageIsDeniedForGood() {
        // All-files access has no runtime dialog, so without the grant the check rejects at once
        // and sends the user to settings.
        checker.checkPermission(PermissionChecker.TYPE_STORAGE, listener);

        assertEquals(List.of("onRejected"), answers);
        assertTrue(settingsOpened());
        assertFalse(checker.hasPermission(List.of(Manifest.permission.MANAGE_EXTERNAL_STORAGE)));
    }
}
