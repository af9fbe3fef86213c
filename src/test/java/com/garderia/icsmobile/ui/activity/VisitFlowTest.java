package com.garderia.icsmobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.utils.BrowserIntentParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class VisitFlowTest {

    private Server server;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        server = Server.get();
        server.reset();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    private Activity rules(String code) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VProxy proxy = new VProxy(host, "127.0.0.1", "127.0.0.1");
        proxy.setProtocol("https");
        VideoVisit visit = BrowserIntentParser.makeVisit(Uri.parse("https://127.0.0.1/visit/" + code));
        return device.launch(RulesActivity.newInstance(host, proxy, visit, null));
    }

    @Test
    public void rulesScreenLogsInAndShowsTheRules() {
        Activity rules = rules("CODE1");
        device.until("the rules", 10000, () -> rules.findViewById(R.id.rules_accept).isEnabled());
        assertTrue(((TextView) rules.findViewById(R.id.rules_text)).getText().toString().startsWith("Dress appropriately."));
    }
}
