/*
 * Checks that ExternalBrowser starts an https page intent, with or without a request code, and
 * that it shows a no-browser message once nothing handles the page.
 */
package com.garderia.icsmobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garderia.icsmobile.ui.activity.WebEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserTest {

    @Test
    public void opensThePageWhereSomethingCanElseSaysThereIsNoBrowser() {
        Device device = new Device();
        // Launched through a Device, so that the message shown later can be found on its screen.
        AppCompatActivity activity = (AppCompatActivity) device.launch(new Intent().setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), AppCompatActivity.class));
        View root = activity.findViewById(android.R.id.content);
        Intent page = ExternalBrowser.newInstance("https://www.visitapp.example/help");

        // the app's own link entry handles https pages here
        ExternalBrowser.launchBrowser(page, activity, root);
        // The intent that is started is the very one passed in.
        assertEquals(page, shadowOf(activity).getNextStartedActivity());
        ExternalBrowser.launchBrowser(page, activity, root, 7);
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Disabling WebEntryActivity leaves no activity in Robolectric's package manager that
        // handles the page.
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, WebEntryActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ExternalBrowser.launchBrowser(page, activity, root);
        // The message shows only after the main looper runs.
        device.run(100);
        assertNotNull(device.find("No browser is installed"));
        // There is no @After here, so the Device is shut down at the end of the test itself.
        device.shutDown();
    }
}
