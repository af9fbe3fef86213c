/*
 * Checks that CameraUtils tells the front and back cameras apart by their lens facing and picks a
 * requested size and crop for each.
 */
package com.garderia.icsmobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    @Test
    public void findsTheFrontAndBackCamerasAndTheirResolution() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Only Device.camera is used, not a Device, so these two cameras are the ones this test
        // adds.
        shadowOf(manager).addCamera("0", Device.camera(CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080), new Size(640, 480)));
        shadowOf(manager).addCamera("1", Device.camera(CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720), new Size(640, 360), new Size(320, 240)));

        CameraUtils cameras = new CameraUtils(context);
        assertEquals("1", cameras.getFrontCamId());
        assertEquals("0", cameras.getBackCamId());
        // the largest size that fits 480 lines high is taken
        assertEquals(640, cameras.getRequestedWidth("0"));
        assertEquals(480, cameras.getRequestedHeight("0"));
        assertEquals(360, cameras.getRequestedHeight("1"));
        // 4:3 as sent needs no crop; 16:9 loses (640 - 360 * 4 / 3) / 2 = 80 columns each side
        assertEquals(0, cameras.getCropAmount("0"));
        // A 16:9 frame is cut at the left and right, not at the top and bottom.
        assertFalse(cameras.isVerticalCrop("1"));
        assertEquals(80, cameras.getCropAmount("1"));
        // an unknown camera asks for 640x480
        assertEquals(480, cameras.getRequestedHeight("9"));
    }
}
