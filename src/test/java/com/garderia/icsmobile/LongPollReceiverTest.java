/*
 * Feeds JSON text to LongPollReceiver one broadcast at a time and records which Listener callback
 * each message reaches. Each receive call builds a new receiver, but every receiver writes to the
 * same calls buffer. The single assertion at the end therefore checks both which callbacks fired
 * and the order they fired in.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LongPollReceiverTest {

    /**
     * Gets one word and a trailing space per callback, in the order the receive calls run.
     */
    private final StringBuilder calls = new StringBuilder();

    private void receive(String message) {
        LongPollReceiver receiver = new LongPollReceiver();
        receiver.setListener(new LongPollReceiver.Listener() {
            @Override
            public void onVisitInfo(JSONObject visitInfo) {
                calls.append("info ");
            }

            @Override
            public void onTextOverlay(JSONObject overlay) {
                calls.append("overlay ");
            }

            @Override
            public void onVisitStart(JSONObject visit) {
                calls.append("start ");
            }

            @Override
            public void onVisitStop(JSONObject visit) {
                calls.append("stop ");
            }

            @Override
            public void onVerifyStop() {
                calls.append("verified ");
            }

            @Override
            public void onError(JSONObject error) {
                calls.append("error ");
            }
        });
        // The text travels as the MESSAGE extra of an Intent whose action is
        // VProxyService.LONG_POLL, with the Robolectric application as context.
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent(VProxyService.LONG_POLL).putExtra(VProxyService.MESSAGE, message));
    }

    @Test
    public void eachActionReachesItsCallback() {
        receive("{\"return_code\":0,\"action\":\"visit_info\"}");
        receive("{\"action\":\"overlay_text\",\"text\":\"hi\"}");
        receive("{\"action\":\"visit_start\",\"seconds\":60}");
        receive("{\"action\":\"visit_stop\",\"reason\":\"over\"}");
        receive("{\"action\":\"verify_stop\"}");
        receive("{\"return_code\":8052,\"action\":\"visit_info\"}");
        receive("{\"action\":\"something_new\"}");
        receive("not json");
        // Eight messages give six words. The first five map one to one. The last three
        // (return_code 8052, an unknown action, non-JSON text) add a single error between them, so
        // any extra callback from those would break the match.
        assertEquals("info overlay start stop verified error ", calls.toString());
    }
}
