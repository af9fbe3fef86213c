/*
 * Checks that PermissionGuard runs its action only after a permission result that grants the
 * camera.
 */
package com.garderia.icsmobile.utils;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuardTest {

    @Test
    public void onlyAGrantedRequestRunsTheAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};
        PermissionGuard guard = new PermissionGuard(activity, null, camera);
        AtomicInteger runs = new AtomicInteger();
        // With the camera not yet granted, asking runs nothing and waits for a result.
        guard.requirePermissions(runs::incrementAndGet);
        assertEquals(0, runs.get());

        // an interrupted request comes back empty
        guard.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(0, runs.get());
        // A denied result runs nothing.
        guard.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(0, runs.get());
        // Only a granted result runs the action, and only once.
        guard.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, runs.get());
    }
}
