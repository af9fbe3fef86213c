// Replacement for the facility's video proxy (part of stubs.Server): the network test's UDP
// counters and echo, the visit's long poll and rules, and a "station" that plays the facility's
// side of a visit (/station?csn=..&action=visit_start|overlay_text|verify_stop|visit_stop|drop).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoProxy {

    private static final int HEARTBEAT_SECONDS = 5;
    private static final String CLOSE = "";
    /** The echo holds each datagram this long, as a media echo's buffer does. */
    private static final int ECHO_DELAY_MS = 20;

    private final Server server;
    private final Map<String, VTest> tests = new ConcurrentHashMap<>();
    private final Map<String, Station> stations = new ConcurrentHashMap<>();
    private final ScheduledExecutorService delays = Executors.newScheduledThreadPool(2);

    VideoProxy(Server server) {
        this.server = server;
    }

    void reset() {
        for (VTest test : tests.values()) {
            test.stop();
        }
        tests.clear();
        for (Station station : stations.values()) {
            station.close();
        }
        stations.clear();
    }

    void vproxy(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = Server.query(exchange);
            String action = String.valueOf(q.get("action"));
            if (action.equals("visit_login")) {
                login(exchange, q);
            } else if (action.startsWith("vtest_")) {
                Server.send(exchange, 200, vtest(action, q));
            } else {
                Server.send(exchange, 200, visit(exchange, action, q));
            }
        } catch (JSONException e) {
            Server.send(exchange, 200, "{\"return_code\":8001,\"return_text\":\"Internal error\"}");
        }
    }

    private static JSONObject reply(int code, String text) throws JSONException {
        return new JSONObject().put("return_code", code).put("return_text", text);
    }

    // ---------------------------------------------------------------------------------------------
    // Network test
    // ---------------------------------------------------------------------------------------------

    private class VTest {
        final AtomicLong sent = new AtomicLong();
        final AtomicLong received = new AtomicLong();
        final java.util.List<DatagramSocket> sockets = new java.util.concurrent.CopyOnWriteArrayList<>();
        volatile boolean running = true;

        DatagramSocket open() throws SocketException {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            socket.setReceiveBufferSize(4 * 1024 * 1024);
            sockets.add(socket);
            return socket;
        }

        /** Counts what arrives; with a target, sends each datagram back to it after a delay. */
        void listen(final DatagramSocket socket, final InetSocketAddress echoTo) {
            new Thread(() -> {
                byte[] buffer = new byte[65536];
                try {
                    while (running) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        received.addAndGet(packet.getLength());
                        if (echoTo != null) {
                            final byte[] copy = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                            delays.schedule(() -> {
                                try {
                                    socket.send(new DatagramPacket(copy, copy.length, echoTo));
                                    sent.addAndGet(copy.length);
                                } catch (IOException ignored) {
                                    // the test was stopped
                                }
                            }, ECHO_DELAY_MS, TimeUnit.MILLISECONDS);
                        }
                    }
                } catch (IOException closed) {
                    // stopped
                }
            }).start();
        }

        /** Sends 1 KB datagrams to the target for about three seconds. */
        void sendTo(final InetSocketAddress target) throws SocketException {
            final DatagramSocket socket = open();
            new Thread(() -> {
                byte[] data = new byte[1024];
                long end = System.currentTimeMillis() + 3000;
                try {
                    while (running && System.currentTimeMillis() < end) {
                        socket.send(new DatagramPacket(data, data.length, target));
                        sent.addAndGet(data.length);
                        Thread.sleep(1);
                    }
                } catch (IOException | InterruptedException stopped) {
                    // stopped
                }
            }).start();
        }

        void stop() {
            running = false;
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
        }
    }

    private static InetSocketAddress address(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return new InetSocketAddress(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    private JSONObject vtest(String action, Map<String, String> q) throws JSONException, IOException {
        String id = String.valueOf(q.get("id"));
        VTest test = tests.get(id);
        if (test == null) {
            test = new VTest();
            tests.put(id, test);
        }
        switch (action) {
            case "vtest_receive": {
                DatagramSocket socket = test.open();
                test.listen(socket, null);
                return reply(0, "OK").put("port", socket.getLocalPort());
            }
            case "vtest_send":
                if (q.get("host") == null) {
                    return reply(VProxyErrors.NO_PORTS_PROVIDED, "No host given");
                }
                test.sendTo(address(q.get("host")));
                return reply(0, "OK");
            case "vtest_echo": {
                if (q.get("ahost") == null) {
                    return reply(VProxyErrors.NO_PORTS_PROVIDED, "No host given");
                }
                DatagramSocket audio = test.open();
                test.listen(audio, address(q.get("ahost")));
                JSONObject reply = reply(0, "OK").put("audio_port", String.valueOf(audio.getLocalPort()));
                if (q.get("vhost") != null) {
                    DatagramSocket video = test.open();
                    test.listen(video, address(q.get("vhost")));
                    reply.put("video_port", String.valueOf(video.getLocalPort()));
                }
                return reply;
            }
            case "vtest_stop":
                tests.remove(id);
                test.stop();
                return reply(0, "OK").put("vtest_sent_kb", test.sent.get() / 1024)
                        .put("vtest_received_kb", test.received.get() / 1024);
            default:
                return reply(VProxyErrors.INVALID_ACTION, "Unknown action " + action);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Visits
    // ---------------------------------------------------------------------------------------------

    /** The facility's side of one visit: its media sockets and the visitor's long poll. */
    private static class Station {
        final DatagramSocket audio;
        final DatagramSocket video;
        volatile BlockingQueue<String> poll;
        volatile Thread stream;

        Station() throws SocketException {
            audio = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            video = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        }

        /** From the visit's start, sends the visitor a small datagram on each port five times a second. */
        synchronized void startStream(final InetSocketAddress audioTo, final InetSocketAddress videoTo, final long startMs) {
            stopStream();
            final Thread thread = new Thread(() -> {
                byte[] data = new byte[32];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        if (System.currentTimeMillis() >= startMs) {
                            audio.send(new DatagramPacket(data, data.length, audioTo));
                            video.send(new DatagramPacket(data, data.length, videoTo));
                        }
                        Thread.sleep(200);
                    }
                } catch (IOException | InterruptedException stopped) {
                    // stopped
                }
            });
            stream = thread;
            thread.start();
        }

        synchronized void stopStream() {
            if (stream != null) {
                stream.interrupt();
                stream = null;
            }
        }

        void message(String json) {
            BlockingQueue<String> queue = poll;
            if (queue != null) {
                queue.offer(json);
            }
        }

        void close() {
            stopStream();
            message(CLOSE);
            audio.close();
            video.close();
        }
    }

    private Station station(String csn) throws SocketException {
        Station station = stations.get(csn);
        if (station == null) {
            station = new Station();
            stations.put(csn, station);
        }
        return station;
    }

    private void login(HttpExchange exchange, Map<String, String> q) throws IOException, JSONException {
        JSONObject visit = server.visitBy("part_token", String.valueOf(q.get("auth_code")));
        if (visit == null) {
            Server.send(exchange, 200, reply(VProxyErrors.INVALID_PIN, "Invalid confirmation code"));
            return;
        }
        JSONObject agency = server.agency(visit.getString("agency"));
        Station station = station(visit.getString("csn"));
        long now = System.currentTimeMillis();
        long start = visit.getLong("start_ms");
        long end = start + visit.getLong("length_seconds") * 1000;
        JSONObject info = reply(0, "OK").put("action", "visit_info")
                .put("csn", visit.getInt("csn"))
                .put("audio_host", "127.0.0.1:" + station.audio.getLocalPort())
                .put("video_host", "127.0.0.1:" + station.video.getLocalPort())
                .put("duration", Math.max(0, (end - Math.max(now, start)) / 1000))
                .put("start_delay", Math.max(0, (start - now + 999) / 1000))
                .put("verify_visitor", visit.getBoolean("verify_visitor"))
                .put("agency_name", agency.get("agency_name"))
                .put("agency_id", agency.get("agency_id"))
                .put("inmate_name", visit.get("inmate"))
                .put("inmate_id", visit.get("inmate_id"));

        // a new login replaces the visitor's earlier poll
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        station.message(CLOSE);
        station.poll = queue;
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            String message = info.toString();
            while (true) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (message.contains("\"visit_stop\"")) {
                    break;
                }
                message = queue.poll(HEARTBEAT_SECONDS, TimeUnit.SECONDS);
                if (message == null) {
                    message = "\n";
                } else if (message.equals(CLOSE)) {
                    break;
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the visitor went away
        } finally {
            if (station.poll == queue) {
                station.poll = null;
            }
            exchange.close();
        }
    }

    private JSONObject visit(HttpExchange exchange, String action, Map<String, String> q) throws IOException, JSONException {
        switch (action) {
            case "version": {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                JSONObject agency = null;
                for (int i = 0; agency == null && i < server.data().getJSONArray("agencies").length(); i++) {
                    JSONObject a = server.data().getJSONArray("agencies").getJSONObject(i);
                    if (a.getString("video_host").equals(host)) {
                        agency = a;
                    }
                }
                if (agency == null) {
                    return reply(VProxyErrors.UNREGISTERED_STATION, "No facility at " + host);
                }
                int code = agency.optInt("proxy_return_code", 0);
                if (code != 0) {
                    return reply(code, "The video proxy is not available");
                }
                return reply(0, "OK").put("agency_id", agency.get("agency_id"))
                        .put("agency_name", agency.get("agency_name")).put("time_zone", agency.get("time_zone"));
            }
            case "visit_remote_log":
                server.remoteLogs.add(q);
                System.out.println("visit_remote_log " + q);
                return reply(0, "OK");
            default:
                break;
        }
        JSONObject visit = server.visitBy("csn", String.valueOf(q.get("csn")));
        if (visit == null) {
            return reply(VProxyErrors.NO_VISIT_FOUND, "No visit found");
        }
        Station station = station(visit.getString("csn"));
        switch (action) {
            case "visit_rules":
                return reply(0, "OK").put("rules", server.agency(visit.getString("agency")).getString("rules"));
            case "visit_remote_ports":
                if (q.get("ahost0") == null || q.get("vhost0") == null) {
                    return reply(VProxyErrors.NO_PORTS_PROVIDED, "No ports given");
                }
                station.startStream(address(q.get("ahost0")), address(q.get("vhost0")), visit.getLong("start_ms"));
                return reply(0, "OK");
            case "visit_end":
                station.stopStream();
                station.message(new JSONObject().put("action", "visit_stop").put("reason", "The visitor ended the visit").toString());
                return reply(0, "OK");
            default:
                return reply(VProxyErrors.INVALID_ACTION, "Unknown action " + action);
        }
    }

    /** Whether the visitor of this visit has a long poll open. */
    public boolean connected(String csn) {
        Station station = stations.get(csn);
        return station != null && station.poll != null;
    }

    /** The facility's side of a visit; the reply says whether the visitor's poll was there. */
    public JSONObject station(Map<String, String> q) throws JSONException, SocketException {
        JSONObject visit = server.visitBy("csn", String.valueOf(q.get("csn")));
        Station station = visit == null ? null : stations.get(visit.getString("csn"));
        if (station == null || station.poll == null) {
            return reply(VProxyErrors.STATION_NOT_CONNECTED, "The visitor is not connected");
        }
        String action = String.valueOf(q.get("action"));
        JSONObject message = new JSONObject().put("action", action);
        switch (action) {
            case "visit_start":
                message.put("seconds", q.containsKey("seconds") ? Integer.parseInt(q.get("seconds")) : visit.getInt("length_seconds"));
                break;
            case "overlay_text":
                message.put("text", q.containsKey("text") ? q.get("text") : "");
                break;
            case "verify_stop":
                break;
            case "visit_stop":
                station.stopStream();
                message.put("reason", q.containsKey("reason") ? q.get("reason") : "The visit time is over");
                break;
            case "drop":
                station.message(CLOSE);
                return reply(0, "OK");
            default:
                return reply(VProxyErrors.INVALID_ACTION, "Unknown action " + action);
        }
        station.message(message.toString());
        return reply(0, "OK");
    }

    void station(HttpExchange exchange) throws IOException {
        try {
            Server.send(exchange, 200, station(Server.query(exchange)));
        } catch (JSONException e) {
            Server.send(exchange, 200, "{\"return_code\":8001,\"return_text\":\"Internal error\"}");
        }
    }

    /** The proxy's return codes that this replacement answers with. */
    private static final class VProxyErrors {
        static final int UNREGISTERED_STATION = 8050;
        static final int NO_VISIT_FOUND = 8051;
        static final int INVALID_PIN = 8052;
        static final int INVALID_ACTION = 8053;
        static final int NO_PORTS_PROVIDED = 8060;
        static final int STATION_NOT_CONNECTED = 8072;
    }
}
