/*
 * Runs the echo test screen end to end from its two entry paths: a browser link handled by
 * WebEntryActivity, and the facility test chosen on the home screen after logging in. Each test
 * passes the network test, presses Continue and starts the echo test. It then checks where the
 * stop button leads and what Help does. Camera and microphone are granted through Robolectric's
 * shadow, except where a test checks that they are requested. The server is reset before every
 * test and the device shut down after it.
 */
package com.garderia.icsmobile.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.garderia.icsmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class EchoActivityTest {

    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        Server.get().reset();
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    private void grant() {
        // Grants both permissions up front. The link-only test calls this only after checking the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Passes the network test on screen and presses its Continue. */
    private void continueAfterTheNetworkTest() {
        // A view labelled Continue is taken as the sign that the network test passed. After
        // pressing it, the device runs 200 more so the next screen can start.
        device.until("the network test to pass", 30000, () -> device.find("Continue") != null);
        device.find("Continue").performClick();
        device.run(200);
    }

    /** Accepts the about dialog and waits for the Stop button of the running test. */
    private EchoActivity startTheTest() {
        // EchoActivity must be on top before Start test in its about dialog is pressed.
        device.until("the echo test", 5000, () -> device.top() instanceof EchoActivity);
        device.find("Start test").performClick();
        EchoActivity echo = (EchoActivity) device.top();
        // The stop button turning visible marks the echo test as running.
        device.until("the stop button", 15000, () -> echo.findViewById(R.id.echo_stop).getVisibility() == View.VISIBLE);
        return echo;
    }

    @Test
    public void echoTestOfARealVisitCountsDownThenGoesToTheRules() {
        grant();
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/visit/CODE1"))
                .setClass(RuntimeEnvironment.getApplication(), WebEntryActivity.class));
        continueAfterTheNetworkTest();
        EchoActivity echo = startTheTest();
        assertEquals(View.GONE, echo.findViewById(R.id.continue_ready_progress).getVisibility());
        assertEquals(View.GONE, echo.findViewById(R.id.video_progress).getVisibility());
        String left = ((TextView) echo.findViewById(R.id.echo_time_remaining)).getText().toString();
        // The pattern accepts 50 through 59 seconds left.
        assertTrue(left, left.matches("5\\d seconds left"));

        // with a browser, Help opens the help page
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.visitapp.example/help"));
        // Registers a resolver for exactly this help Intent, so the package manager finds an app
        // that can open it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(help, browser);
        echo.findViewById(R.id.echo_help).performClick();
        device.run(100);
        // The first entry in device.external must carry the help URI.
        assertEquals(help.getData(), device.external.get(0).getData());

        echo.findViewById(R.id.echo_stop).performClick();
        // For a visit link, the stop button leads to RulesActivity.
        device.until("the rules", 10000, () -> device.top() instanceof RulesActivity);
    }

    @Test
    public void echoTestOfAFacilityTestGoesHome() {
        grant();
        HomeScreenActivity home = HomeScreenActivityTest.logIn(device);
        home.findViewById(R.id.home_test_connection).performClick();
        ((android.widget.ListView) Device.dialogs().get(0).findViewById(R.id.agency_list)).performItemClick(null, 1, 1);
        continueAfterTheNetworkTest();
        EchoActivity echo = startTheTest();
        assertEquals("Home", ((TextView) echo.findViewById(R.id.echo_stop)).getText().toString());
        AudioManager audio = (AudioManager) echo.getSystemService(Context.AUDIO_SERVICE);
        // While the echo test runs, audio is in MODE_IN_CALL.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        echo.findViewById(R.id.echo_stop).performClick();
        // The wait needs a new HomeScreenActivity, not the one logIn returned.
        device.until("the home screen", 10000, () -> device.top() instanceof HomeScreenActivity && device.top() != home);
        // the phone's audio is as it was before the test
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void connectionTestLinkAsksForCameraAndMicrophoneAndItsHomeClosesTheApp() {
        // a link without a confirmation code only tests the connection
        Activity web = device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/x"))
                .setClass(RuntimeEnvironment.getApplication(), WebEntryActivity.class));
        continueAfterTheNetworkTest();
        // Continue without granted permissions requests camera then microphone, in that order, and
        // leaves WebEntryActivity on top.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(web).getLastRequestedPermission().requestedPermissions);
        assertTrue(device.top() instanceof WebEntryActivity);

        grant();
        // Pressing Continue again after granting goes on to the echo test.
        device.find("Continue").performClick();
        EchoActivity echo = startTheTest();
        // there is no home screen after a link: the whole task closes
        echo.findViewById(R.id.echo_stop).performClick();
        device.until("the app to close", 5000, () -> device.top() == null);
    }

    @Test
    public void helpWithoutABrowserSaysSoAndGoesHome() {
        grant();
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/visit/CODE1"))
                .setClass(RuntimeEnvironment.getApplication(), WebEntryActivity.class));
        continueAfterTheNetworkTest();
        device.until("the echo test", 5000, () -> device.top() instanceof EchoActivity);
        // nothing on this device opens web pages (the app's own link entry is off too)
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), WebEntryActivity.class),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Help is pressed with no resolver for the help Intent and with WebEntryActivity disabled,
        // so the toast path runs.
        device.top().findViewById(R.id.echo_help).performClick();
        assertEquals("Unable to go to help page, please install a browser", ShadowToast.getTextOfLatestToast());
        device.run(200);
        // no one is logged in after a browser link: home asks to log in
        assertTrue(device.top() instanceof LoginActivity);
    }
}
