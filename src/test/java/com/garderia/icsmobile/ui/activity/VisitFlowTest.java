/*
 * Robolectric tests that drive the app's visit screens end to end against the local test server,
 * on a Device that steps the main looper and hands on the activities and services the app starts.
 * Each test resets the server's data and may move a visit's start time in that data. It then opens
 * the rules screen as a browser link would, accepts the rules to reach VisitActivity and sends
 * facility actions through the server's station calls. The tests pair CODE1 with station 5101 and
 * CODE2 with 5102. Every wait goes through device.until, which fails with a dump of the screen
 * once its timeout passes, so the timeouts here are upper bounds, not delays.
 */
package com.garderia.icsmobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.garderia.icsmobile.ICSInformation;
import com.garderia.icsmobile.ICSOnlineUser;
import com.garderia.icsmobile.R;
import com.garderia.icsmobile.VProxy;
import com.garderia.icsmobile.VProxyService;
import com.garderia.icsmobile.VideoVisit;
import com.garderia.icsmobile.utils.BrowserIntentParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class VisitFlowTest {

    /**
     * Text of the pending-verification notice, which the verification test waits for.
     */
    private static final String PENDING = "Waiting for the facility to verify you";

    private Server server;
    /**
     * JUnit makes a new instance for each test, so each test gets its own Device, whose
     * constructor adds a back and a front camera.
     */
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        server = Server.get();
        // Clears edits that earlier tests made to the server's data, such as start times moved by
        // startsIn, so the tests don't depend on their order.
        server.reset();
    }

    @After
    public void tearDown() {
        // HEARTBEAT_INTERVAL is a static field that the dropped-connection test lowers to 1;
        // setting it back to 5 here keeps that value from reaching later tests, even when that
        // test fails.
        VProxyService.HEARTBEAT_INTERVAL = 5;
        // replies still on their way land while the visit is on screen: VisitActivity commits
        // fragments from them, which a stopped activity can't
        device.run(1000);
        // shutDown waits for queued background work and closes every activity and service; it
        // throws if that fails, which fails the test.
        device.shutDown();
    }

    /** Moves the start of the visit with this confirmation code to this many ms from now. */
    private void startsIn(String code, long ms) throws Exception {
        // Edits the server's visit list in place: every entry whose part_token equals the code
        // gets the new start_ms, and a code with no entry changes nothing. For example,
        // startsIn("CODE1", -1000) puts the start one second in the past, so the visit can begin
        // at once.
        JSONArray visits = server.data().getJSONArray("visits");
        for (int i = 0; i < visits.length(); i++) {
            if (visits.getJSONObject(i).getString("part_token").equals(code)) {
                visits.getJSONObject(i).put("start_ms", System.currentTimeMillis() + ms);
            }
        }
    }

    /** The rules screen for a visit opened from a browser link, as the echo test's Stop opens it. */
    private Activity rules(String code) {
        return rules(code, null);
    }

    private Activity rules(String code, ICSInformation info) {
        // The host activity is built directly, so it stays off the Device's stack and top() is the
        // rules screen launched below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VProxy proxy = new VProxy(host, "127.0.0.1", "127.0.0.1");
        proxy.setProtocol("https");
        VideoVisit visit = BrowserIntentParser.makeVisit(Uri.parse("https://127.0.0.1/visit/" + code));
        // as the network test's version step sets it
        visit.getVisitInfo().setFacilityTimeZone("America/New_York");
        // Launching through the Device puts the rules screen on its stack, so later activities it
        // starts, such as VisitActivity, are picked up by the Device's steps.
        return device.launch(RulesActivity.newInstance(host, proxy, visit, info));
    }

    private VisitActivity visit(String code) {
        return visit(code, null);
    }

    private VisitActivity visit(String code, ICSInformation info) {
        Activity rules = rules(code, info);
        // The accept button is clicked only once it is enabled, which the rules test takes as the
        // rules having loaded.
        device.until("the rules", 10000, () -> rules.findViewById(R.id.rules_accept).isEnabled());
        rules.findViewById(R.id.rules_accept).performClick();
        // The click only asks for VisitActivity; it appears once a Device step has launched the
        // started intent.
        device.until("the visit", 5000, () -> device.top() instanceof VisitActivity);
        return (VisitActivity) device.top();
    }

    private JSONObject station(String csn, String action, String key, String value) throws Exception {
        // A null key sends just csn and action, as verify_stop and drop need; otherwise one extra
        // parameter, such as seconds, text or reason, is added. The server's JSON reply is
        // returned.
        Map<String, String> params = new HashMap<>();
        params.put("csn", csn);
        params.put("action", action);
        if (key != null) {
            params.put(key, value);
        }
        return server.proxy.station(params);
    }

    private void videoShowing(VisitActivity visit) {
        // The video counts as showing only when all three hold: the fragment tagged Video exists,
        // the progress view is gone and the waiting-for-participant text is off screen.
        device.until("the video", 15000, () -> visit.getSupportFragmentManager().findFragmentByTag("Video") != null
                && visit.findViewById(R.id.video_progress).getVisibility() == View.GONE
                && device.find("Waiting for the other participant") == null);
    }

    @Test
    public void rulesScreenLogsInAndShowsTheRules() {
        Activity rules = rules("CODE1");
        device.until("the rules", 10000, () -> rules.findViewById(R.id.rules_accept).isEnabled());
        assertTrue(((TextView) rules.findViewById(R.id.rules_text)).getText().toString().startsWith("Dress appropriately."));
    }

    @Test
    public void wrongConfirmationCodeShowsTheProxysError() {
        rules("NOPE");
        // The error for the unknown code comes from the proxy and shows on screen; pressing OK is
        // expected to finish every activity, which leaves the Device with no top.
        device.until("the error", 10000, () -> device.find("Invalid confirmation code") != null);
        device.find("OK").performClick();
        device.run(100);
        assertNull(device.top());
    }

    @Test
    public void visitWaitsForItsStartThenSendsPortsAndShowsTheVideo() throws Exception {
        // Four seconds ahead, so the waiting view and countdown show first and the video follows
        // within videoShowing's 15 s.
        startsIn("CODE1", 4000);
        VisitActivity visit = visit("CODE1");
        assertEquals(View.VISIBLE, visit.findViewById(R.id.waiting_to_start_view).getVisibility());
        assertTrue(device.screen(), device.screen().contains("The visit starts in"));
        // a message before the start, when there is no video yet
        station("5101", "overlay_text", "text", "Please wait");
        device.until("the message", 5000, () -> device.find("Please wait") != null);

        videoShowing(visit);
        assertEquals(View.GONE, visit.findViewById(R.id.waiting_to_start_view).getVisibility());
        assertFalse(device.screen().contains("The visit starts in"));
        assertEquals(View.VISIBLE, visit.findViewById(R.id.visit_toggle_cam).getVisibility());
    }

    @Test
    public void facilityMessagesReachTheVisit() throws Exception {
        // A start one second in the past lets the video come up without a wait.
        startsIn("CODE1", -1000);
        VisitActivity visit = visit("CODE1");
        videoShowing(visit);

        station("5101", "visit_start", "seconds", "125");
        // 125 s shows as 2:05; a tick of the countdown may land before the check, so 2:04 is
        // accepted too.
        device.until("the new duration", 5000, () -> device.find("2:04 left") != null || device.find("2:05 left") != null);

        station("5101", "overlay_text", "text", "Please sit closer");
        device.until("the message", 5000, () -> device.find("Please sit closer") != null);
        // An empty text clears the message from the screen.
        station("5101", "overlay_text", "text", "");
        device.until("the message to go", 5000, () -> device.find("Please sit closer") == null);
        // a brace in the text, and a message longer than one read
        station("5101", "overlay_text", "text", "See you soon :}");
        device.until("the message with a brace", 5000, () -> device.find("See you soon :}") != null);
        // Each copy is 32 characters, so 40 copies joined by 39 spaces give a 1319-character
        // message.
        String notice = String.join(" ", Collections.nCopies(40, "Visiting hours change next week."));
        station("5101", "overlay_text", "text", notice);
        device.until("the long message", 5000, () -> device.find(notice) != null);

        // the button is off while the camera switches and back when it has
        assertTrue(device.click("Switch camera"));
        device.until("the switched camera", 5000, () -> visit.findViewById(R.id.visit_toggle_cam).isEnabled());
    }

    @Test
    public void visitorVerificationShowsPendingThenVerified() throws Exception {
        // A minute ahead keeps the visit before its start while the verification runs.
        startsIn("CODE2", 60000);
        visit("CODE2");
        device.until("the pending verification", 15000, () -> device.find(PENDING) != null);
        station("5102", "verify_stop", null, null);
        device.until("the verification", 5000, () -> device.find("You are verified; waiting for the visit to start") != null);
    }

    @Test
    public void endVisitAsksThenEndsTheVisitAndGoesHome() throws Exception {
        startsIn("CODE1", -1000);
        ICSOnlineUser user = new ICSOnlineUser();
        user.setUsername("visitor");
        user.setPassword("secret");
        // The visit gets an ICSInformation with a user and an empty visit list; the home screen
        // reached after the end is expected to list four visits from the server.
        ICSInformation info = new ICSInformation();
        info.setUser(user);
        info.setVisits(new ArrayList<VideoVisit>());
        VisitActivity visit = visit("CODE1", info);
        videoShowing(visit);
        visit.findViewById(R.id.button_end).performClick();
        device.run(100);
        assertTrue(device.screen().contains("Do you want to end this visit?"));
        assertTrue(device.click("End visit"));
        device.until("the end screen", 5000, () -> device.top() instanceof EndOfVisitActivity);
        // Ending the visit is expected to close the proxy's long poll for station 5101 as well.
        device.until("the proxy to close the poll", 5000, () -> !server.proxy.connected("5101"));
        assertTrue(device.click("Home"));
        // home loads the schedule again
        device.until("the home screen", 10000, () -> device.top() instanceof HomeScreenActivity
                && ((android.support.v7.widget.RecyclerView) device.top().findViewById(R.id.home_visits)).getAdapter().getItemCount() == 4);
    }

    @Test
    public void facilityStopShowsTheEndWithItsReason() throws Exception {
        startsIn("CODE1", -1000);
        videoShowing(visit("CODE1"));
        station("5101", "visit_stop", "reason", "Time is up");
        device.until("the end screen", 5000, () -> device.top() instanceof EndOfVisitActivity);
        assertNotNull(device.find("Reason: Time is up"));
        device.find("Close").performClick();
        device.run(100);
        assertNull(device.top());
    }

    @Test
    public void aNewLoginEndsTheRunningPoll() throws Exception {
        List<String> messages = new ArrayList<>();
        // Collects the MESSAGE extra of every LONG_POLL broadcast, so the test sees which visit's
        // poll delivered each message.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(VProxyService.MESSAGE));
            }
        }, new IntentFilter(VProxyService.LONG_POLL));
        rules("CODE1");
        device.until("the first poll", 10000, () -> server.proxy.connected("5101"));
        // A second rules screen logs in for CODE2 while the first one's poll is still open.
        rules("CODE2");
        device.until("the second poll", 10000, () -> server.proxy.connected("5102"));
        station("5101", "overlay_text", "text", "Old visit");
        station("5102", "overlay_text", "text", "New visit");
        device.until("the new visit's message", 5000, () -> messages.toString().contains("New visit"));
        // A further 500 ms gives a late message from the old poll time to arrive before its
        // absence is checked.
        device.run(500);
        assertFalse(messages.toString(), messages.toString().contains("Old visit"));
    }

    @Test
    public void droppedConnectionLogsInAgainAndTheVisitGoesOn() throws Exception {
        // A short heartbeat lets the health check notice the drop within the test's waits;
        // tearDown sets it back.
        VProxyService.HEARTBEAT_INTERVAL = 1;
        startsIn("CODE1", -1000);
        videoShowing(visit("CODE1"));
        device.run(6000); // the first heartbeat starts the health check
        station("5101", "drop", null, null);
        device.until("the drop", 5000, () -> !server.proxy.connected("5101"));
        // Up to 20 s for the app to log in again and reopen its poll.
        device.until("the new login", 20000, () -> server.proxy.connected("5101"));
        // A new duration reaching the screen shows that the visit still gets facility messages
        // after the new login.
        station("5101", "visit_start", "seconds", "125");
        device.until("the new duration", 5000, () -> device.find("2:04 left") != null || device.find("2:05 left") != null);
    }
}
