/*
 * Checks whether VersionCheck.check shows a dialog for a given current_version in the server data.
 * VersionCheck keeps a static checked flag. The test clears it through reflection before each
 * check, then waits on it to know the check has finished.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    private final Device device = new Device();

    private boolean dialogAfterCheck(int serverVersion) throws Exception {
        Server server = Server.get();
        server.reset();
        server.data().put("current_version", serverVersion);
        // checked is static (read and written with a null target). Without this reset, the second
        // call's wait would pass at once on the true value left by the first call.
        Field checked = VersionCheck.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VersionCheck.check(activity);
        device.until("the version check", 10000, () -> {
            try {
                return checked.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        device.run(200);
        // Runs the device briefly so a dialog has time to appear, then reports whether any dialog
        // is open.
        return !Device.dialogs().isEmpty();
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndTheSameDoesNot() throws Exception {
        // 1040205 must show no dialog; 1040206, one higher, must show one.
        assertFalse(dialogAfterCheck(1040205));
        assertTrue(dialogAfterCheck(1040206));
    }
}
