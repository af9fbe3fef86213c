/*
 * Runs ICSOnline against the stub server under Robolectric and checks its calls end to end. Each
 * call passes a Result as the listener, then waits up to 15 seconds for either a reply or an
 * error. setUp resets the server and builds a fresh client with the test visitor's credentials.
 * The tests cover the replies of every call, recovery from a lost session and a refused login.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class ICSOnlineTest {

    private Server server;
    private final Device device = new Device();
    private ICSOnline online;

    /** What one call reported. */
    private static class Result implements ICSOnline.ICSOnlineListener {
        String json;
        boolean error;

        @Override
        public void onSuccess(String json) {
            this.json = json;
        }

        @Override
        public void onError() {
            error = true;
        }
    }

    private interface Call {
        void run(Result result);
    }

    /**
     * Waits up to 15000 ms for the listener to report, so a call that never answers fails the test
     * instead of hanging.
     */
    private Result call(Call call) {
        Result result = new Result();
        call.run(result);
        device.until("the reply", 15000, () -> result.json != null || result.error);
        return result;
    }

    private String success(Call call) {
        Result result = call(call);
        // A JSON reply is required; an error callback fails the test with this message.
        assertTrue("the call failed", result.json != null);
        return result.json;
    }

    @Before
    public void setUp() throws Exception {
        server = Server.get();
        // Resetting the server clears any session left by an earlier test, so each test starts
        // logged out.
        server.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A real activity is built because ICSOnline takes one in its constructor.
        online = new ICSOnline(activity);
        online.setUsername("visitor");
        online.setPassword("secret");
    }

    @Test
    public void everyCallReturnsItsData() throws Exception {
        // the first call checks in and logs in by itself
        ICSOnlineUser user = ICSOnlineUser.fromJSON(new JSONObject(success(r -> online.getProfile(r))));
        assertEquals("100200", user.getAccountNumber());

        JSONArray agencies = new JSONArray(success(r -> online.getAgencies(r)));
        // The numbers match the stub server's data: 5 agencies, 4 visits and a prepaid balance of
        // 25.5.
        assertEquals(5, agencies.length());
        Agency first = Agency.fromJson(agencies.getJSONObject(0));
        assertEquals("ACC-11", new JSONObject(success(r -> online.getAccount(r, user, first)))
                .getJSONArray("accounts").getString(0));

        assertEquals(4, new JSONArray(success(r -> online.getVisitSchedule(r))).length());
        JSONArray prepaid = new JSONArray(success(r -> online.getPrepaidCollect(r)));
        assertEquals("PPD-7001", prepaid.getJSONObject(0).getString("account_number"));
        assertEquals(25.5, new JSONObject(success(r -> online.getBalance("PPD-7001", r))).getDouble("balance"), 0);

        String key = new JSONObject(success(r -> online.generateOneTimeKey(r))).getString("key");
        // Two keys in a row must differ, so each request makes a new key.
        assertNotEquals(key, new JSONObject(success(r -> online.generateOneTimeKey(r))).getString("key"));

        VisitInfo onSite = new VisitInfo().setAgencyId("1").setVisitId(103);
        // Visit 103 at agency 1 must report cancelable as false.
        assertTrue(!new JSONObject(success(r -> online.canCancel(r, onSite))).getBoolean("cancelable"));

        // a refused cancel (required values missing) has a non-zero return code: an error
        JSONObject cancel = new JSONObject().put("visit_id", 102).put("agency_id", "2").put("values", new JSONObject());
        assertTrue(call(r -> online.cancelVisit(r, cancel)).error);
        // The refused cancel left the schedule unchanged, still 4 visits.
        assertEquals(4, new JSONArray(success(r -> online.getVisitSchedule(r))).length());
    }

    @Test
    public void aLostSessionIsRefusedUntilThreeMinutesPassThenLogsInAgain() throws Exception {
        success(r -> online.getProfile(r));
        // Resetting the server drops its session while the client keeps its cookies.
        server.reset();
        // Right after the lost session the call fails rather than logging in again.
        assertTrue(call(r -> online.getProfile(r)).error);

        Field lastUpdate = ICSOnline.class.getDeclaredField("lastCookieUpdate");
        lastUpdate.setAccessible(true);
        // Setting the private lastCookieUpdate to three minutes ago lets the next call log in
        // again and succeed.
        lastUpdate.setLong(online, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(3));
        success(r -> online.getProfile(r));
    }

    @Test
    public void wrongPasswordFailsTheLogin() {
        // check runs first, then the login with the wrong password must report an error.
        success(r -> online.check(r));
        assertTrue(call(r -> online.login(r, "visitor", "nope")).error);
    }
}
