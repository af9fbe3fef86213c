/*
 * Drives VProxy calls against the test server and checks what reaches the VProxyListener. Each
 * call hands a new Result to the code under test, then waits on the device until that Result holds
 * a reply or an error code. One test checks that return codes arrive unchanged, including -1 from
 * a plain HTTP stub. The other checks the received count after stopAndIgnore and a later stop.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class VProxyTest {

    private final Device device = new Device();
    private Activity activity;

    /** What one call reported: the reply, or the error code (-2 for an error without one). */
    private static class Result implements VProxyListener {
        JSONObject json;
        Integer code;

        @Override
        public void onVProxySuccess(JSONObject json) {
            this.json = json;
        }

        @Override
        public void onVProxyError(int rc) {
            code = rc;
        }

        @Override
        public void onVProxyError() {
            code = -2;
        }
    }

    private interface Call {
        void run(Result result);
    }

    /**
     * Waits through device.until for either json or code to be set, so callers can read the Result
     * fields directly.
     */
    private Result call(Call call) {
        Result result = new Result();
        call.run(result);
        device.until("the reply", 10000, () -> result.json != null || result.code != null);
        return result;
    }

    private VProxy proxy(String protocol) {
        VProxy proxy = new VProxy(activity, "127.0.0.1", "127.0.0.1");
        proxy.setProtocol(protocol);
        return proxy;
    }

    @Before
    public void setUp() throws Exception {
        // Server state is reset before each test, and a new activity is built because VProxy needs
        // one.
        Server.get().reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void returnCodesReachTheListenerUnchanged() throws Exception {
        VProxy proxy = proxy("https");
        // A csn of 99 must produce exactly VProxyError.NO_VISIT_FOUND.
        assertEquals(Integer.valueOf(VProxyError.NO_VISIT_FOUND), call(r -> proxy.getRules(r, new VideoVisit().setCsn(99))).code);

        // a reply without return_text counts as -1
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 5001), 0);
        // The stub listens on port 5001 at /vproxy and answers every request with status 200 and a
        // body holding only return_code 0.
        bare.createContext("/vproxy", exchange -> {
            byte[] body = "{\"return_code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        try {
            // The stub speaks plain HTTP, so this call uses a proxy set to http rather than the
            // https one above.
            assertEquals(Integer.valueOf(-1), call(r -> proxy("http").version(r)).code);
        } finally {
            // Stopping in finally frees port 5001 even when the assertion fails.
            bare.stop(0);
        }
    }

    @Test
    public void stopAndIgnoreEndsTheTestWithoutAListener() throws Exception {
        VProxy proxy = proxy("https");
        call(r -> proxy.receive(r));
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < 4; i++) {
                // Four 4096-byte datagrams are sent over loopback to the proxy's upload port after
                // receive has returned.
                socket.send(new DatagramPacket(new byte[4096], 4096, InetAddress.getLoopbackAddress(), proxy.getUploadPort()));
            }
        }
        device.run(300);
        proxy.stopAndIgnore();
        device.run(300);
        // the counted upload went with the ignored stop
        call(r -> proxy.stop(r));
        assertEquals("0", proxy.getVProxyReceived());
    }
}
