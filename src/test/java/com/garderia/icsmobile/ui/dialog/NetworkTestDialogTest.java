/*
 * Robolectric tests that open a visit link in WebEntryActivity and let its network test run in a
 * dialog against the local test server. They then check the dialog's label and the log that the
 * network test sent to the server. The server's data is reset before each test, and one test
 * changes the first agency's proxy return code to force a failure.
 */
package com.garderia.icsmobile.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.ui.activity.WebEntryActivity;
import com.garderia.icsmobile.utils.SharedPrefsFile;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestDialogTest {

    private Server server;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        server = Server.get();
        server.reset();
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    private void openLink(String link) {
        // The explicit class makes the Device launch WebEntryActivity rather than record the
        // intent as external.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), WebEntryActivity.class));
    }

    private String label() {
        // Reads the first dialog on screen; with none showing, get(0) throws.
        return ((TextView) Device.dialogs().get(0).findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void browserLinkRunsEveryStepAndPasses() {
        openLink("https://127.0.0.1/visit/CODE1");
        device.until("the test to end", 30000, () -> device.find("Continue") != null || device.find("Close") != null);
        assertEquals("Your connection is good enough for a video visit", label());

        // The server's data was reset in setUp, so the first remote log is taken to be this run's;
        // it should hold the kilobytes moved each way, the latency and the address.
        Map<String, String> log = server.remoteLogs.get(0);
        assertTrue(log.toString(), Integer.parseInt(log.get("down_received_kb")) >= 192);
        assertTrue(log.toString(), Integer.parseInt(log.get("up_sent_kb")) > 192);
        assertTrue(log.toString(), Integer.parseInt(log.get("latency_ms")) > 0);
        assertEquals("127.0.0.1", log.get("ip"));
        // the device id is made once and kept
        assertEquals(new SharedPrefsFile(RuntimeEnvironment.getApplication()).getGuid(), log.get("id"));
    }

    @Test
    public void linkWithoutAUrlFailsAtOnceAndCloseEndsTheApp() {
        openLink("https://localhost/visit/CODE1");
        device.run(100);
        assertEquals("The visit has no valid video address", label());
        device.find("Close").performClick();
        device.run(100);
        assertNull(device.top());
    }

    @Test
    public void proxyVersionErrorEndsWithTheVersionFailure() throws Exception {
        // Return code 8001 on the first agency turns the proxy's reply into an error, which the
        // test expects to end with the video-server failure.
        server.data().getJSONArray("agencies").getJSONObject(0).put("proxy_return_code", 8001);
        openLink("https://127.0.0.1/visit/CODE1");
        device.until("the test to end", 30000, () -> device.find("Close") != null);
        assertEquals("Could not reach the video server", label());
    }
}
