/*
 * Opens a browser visit link through WebEntryActivity and checks that a NetworkTestDialog is its
 * first fragment. It then binds the visit and echo layouts with ButterKnife. The activities used
 * for the binding checks are only created, never set up, so their content is set and bound by
 * hand.
 */
package com.garderia.icsmobile.ui.activity;

import com.garderia.icsmobile.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import butterknife.ButterKnife;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void browserLinkOpensTheNetworkTestAndTheVisitScreensBind() throws Exception {
        stubs.Server.get().reset();
        Device device = new Device();
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/visit/CODE1"))
                .setClass(RuntimeEnvironment.getApplication(), WebEntryActivity.class));
        device.run(0);
        // The first fragment of the link's activity must be the network test dialog.
        assertTrue(((WebEntryActivity) device.top()).getSupportFragmentManager().getFragments().get(0)
                instanceof com.garderia.icsmobile.ui.dialog.NetworkTestDialog);
        TextView label = (TextView) Device.dialogs().get(0).findViewById(R.id.label);
        assertTrue(label.getText().toString().endsWith("…"));
        device.shutDown();

        VisitActivity visit = Robolectric.buildActivity(VisitActivity.class).get();
        // The content view is set by hand because the activity was built without setup, so its
        // onCreate has not run.
        visit.setContentView(R.layout.activity_visit);
        ButterKnife.bind(visit);
        assertNotNull(visit.endVisit);
        // waitingParticipant is a bound string field, so it is compared with its text.
        assertEquals("Waiting for the other participant", visit.waitingParticipant);

        EchoActivity echo = Robolectric.buildActivity(EchoActivity.class).get();
        echo.setContentView(R.layout.activity_echo);
        ButterKnife.bind(echo);
        assertEquals("Home", echo.home);
    }
}
