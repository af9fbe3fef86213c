/*
 * Client for a vproxy HTTP endpoint: each request method builds a GET URL from protocol, host,
 * port and a persistent device GUID, sends it asynchronously on one shared OkHttp client, and
 * parses the JSON reply. Replies with return_code 0 go to the listener's success callback, other
 * codes go to the int error callback, and transport, HTTP, empty-body and JSON failures go to the
 * bare error callback, all posted to the Activity's UI thread. Some replies first store values
 * (echo ports, upload port, sent/received totals) for the getters. setProtocol must run before any
 * request; login instead hands its URL to VProxyService.
 */
package com.garderia.icsmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garderia.icsmobile.utils.DeviceInfo;
import com.garderia.icsmobile.utils.SharedPrefsFile;


import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VProxy implements Parcelable {
    private final String TAG = "VProxy";
    /**
     * Indentation used only when pretty-printing replies for debug logs.
     */
    private final int JSON_INDENT = 2;
    private final static String USER_AGENT = "ICSVisitor/1.0";
    private final static String HEADER_AGENT = "User-Agent";
    /**
     * Shared by every VProxy instance, so connections and the cookie jar's cookies are common to
     * all; connect, write and read are each capped at 10 000 ms.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
        .writeTimeout(10 * 1000, TimeUnit.MILLISECONDS)
        .readTimeout(10 * 1000, TimeUnit.MILLISECONDS)
        .cookieJar(new OnlineCookieManager())
        .build();

    /**
     * Host part of the base URL, without scheme or port; buildHost adds both around it.
     */
    private String vproxyUrl;
    /**
     * Address this device reports to the proxy in the ahost, vhost and host parameters.
     */
    private String clientIp;
    /**
     * This and the next three strings start empty, are overwritten only by successful echo and
     * stop replies, and are not parcelled, so an unparcelled instance has them null.
     */
    private String echoAudioPort;
    private String echoVideoPort;
    private String vproxySent;
    private String vproxyReceived;
    /**
     * Set from the vtest_receive reply's port; 0 until then and after unparcelling.
     */
    private int uploadPort;
    /**
     * Set by setProtocol to 443 or 5001 and overridable with setPort; 0 until either is called.
     */
    private int port;
    /**
     * Device id sent as the id parameter of most requests; read from SharedPrefsFile, or generated
     * once and saved.
     */
    private String guid;
    /**
     * Scheme placed before :// in buildHost; must be set through setProtocol before any request is
     * built.
     */
    private String protocol;

    /**
     * Needed to post listener callbacks to the UI thread and to start VProxyService; not
     * parcelled, so it has to be supplied with setActivity after unparcelling.
     */
    private Activity activity;

    /**
     * Only constructor that sets activity; protocol and port stay unset here.
     */
    public VProxy(Activity activity, String url, String clientIp) {
        this.activity = activity;
        this.vproxyUrl = url;
        this.clientIp = clientIp;

        this.echoAudioPort = "";
        this.echoVideoPort = "";
        this.vproxySent = "";
        this.vproxyReceived = "";

        // Reusing the saved GUID keeps the same id across launches; only a missing one is
        // generated and saved.
        SharedPrefsFile prefs = new SharedPrefsFile(activity);
        guid = prefs.getGuid();
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs.saveGuid(guid);
        }
    }

    /**
     * Returns return_code from a reply, or -1 when it cannot be read. Because return_text is read
     * in the same try, a reply with return_code but no return_text also yields -1. Callers treat
     * every non-zero value, -1 included, as a server error and pass it to onVProxyError(int).
     */
    private int getReturnCode(JSONObject jsonObject) {
        int returnCode = -1;

        try {
            returnCode = jsonObject.getInt("return_code");
            Log.d(TAG, "return code is " + returnCode + ", return text is " + jsonObject.getString("return_text"));
        } catch (JSONException e) {
            Log.w(TAG, "response doesn't have a return code");
            // Needed because getInt may already have assigned a real code before getString threw.
            returnCode = -1;
        }

        return returnCode;
    }

    private String buildHost() {
        return protocol + "://" + vproxyUrl + ":" + port;
    }

    /**
     * Asks the proxy to echo to clientIp on audioPort and, only when videoPort is non-zero, on
     * videoPort too. On return_code 0 it stores the reply's port strings before calling
     * onVProxySuccess.
     */
    public void echo(final VProxyListener vProxyListener, int audioPort, int videoPort) {
        String url = vproxyEchoRequest(audioPort, videoPort);
        Log.i(TAG + ":echo", "vtest request is " + url);

        Request request = createRequest().url(url).build();

        // Callbacks run on an OkHttp worker thread; onSuccess and onError repost to the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        // string() consumes the whole body, so it is read once and kept for the
                        // error message.
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":echo", "Response is " + jsonObject.toString(JSON_INDENT));

                            // A non-zero server code ends here with the int callback; no fields
                            // are updated.
                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            // Stored before the listener runs so it can read them through the
                            // getters. A missing audio_port takes the JSON error path with nothing
                            // stored; a missing video_port leaves audio_port already stored.
                            VProxy.this.echoAudioPort = jsonObject.getString("audio_port");
                            if (videoPort != 0) {
                                VProxy.this.echoVideoPort = jsonObject.getString("video_port");
                            }
                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    // Non-2xx status: bare error callback, then the response is closed before
                    // throwing.
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            // Connection, timeout or cancellation failures also end in the bare error callback.
            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    /**
     * Example: clientIp <ip>, audioPort 40000, videoPort 0 gives
     * <base>/vproxy?action=vtest_echo&id=<guid>&ahost=<ip>:40000 with no vhost; a non-zero
     * videoPort appends &vhost=<ip>:<videoPort>. Values are inserted without URL encoding.
     */
    private String vproxyEchoRequest(int audioPort, int videoPort) {
        StringBuilder sb = new StringBuilder();
        // http://10.20.1.114:5001/vproxy?action=vtest_echo&id=ABCD-001-01&ahost=192.168.1.26:55921&vhost=192.168.1.26:2053
        sb.append(buildHost());
        sb.append("/vproxy?action=vtest_echo");
        sb.append("&id=");
        sb.append(guid);
        sb.append("&ahost=");
        sb.append(clientIp);
        sb.append(":");
        sb.append(audioPort);

        if (videoPort != 0) {
            sb.append("&vhost=");
            sb.append(clientIp);
            sb.append(":");
            sb.append(videoPort);
        }

        return sb.toString();
    }

    /**
     * Requests the proxy version; the reply is passed through unchanged on success and no fields
     * are stored.
     */
    public void version(final VProxyListener vProxyListener) {
        String url = vproxyVersionRequest();
        Log.i(TAG + ":version", "request is " + url);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":version", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    private String vproxyVersionRequest() {
        // DeviceInfo.urlEncode() is appended directly after the GUID with no separator added here.
        return buildHost() + "/vproxy?action=version&id=" + guid + DeviceInfo.urlEncode();
    }

    /**
     * vtest_send request with host=clientIp:localAudioPort; the reply is passed on without storing
     * anything.
     */
    public void send(final VProxyListener vProxyListener, int localAudioPort) {
        String url = vproxySendRequest(localAudioPort);
        Log.i(TAG + ":vtest_send", "vtest request is " + url);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":vtest_send", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    private String vproxySendRequest(int localAudioPort) {
        return buildHost() + "/vproxy?action=vtest_send&id=" + guid + "&host=" + clientIp + ":" + localAudioPort;
    }

    /**
     * vtest_receive request; on success the reply's integer port becomes uploadPort before the
     * listener runs, and a missing or non-integer port takes the JSON error path.
     */
    public void receive(final VProxyListener vProxyListener) {
        String url = vproxyReceiveRequest();
        Log.i(TAG, "vtest request is " + url);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":vtest_receive", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            VProxy.this.uploadPort = jsonObject.getInt("port");
                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    private String vproxyReceiveRequest() {
        return buildHost() + "/vproxy?action=vtest_receive&id=" + guid;
    }

    /**
     * vtest_stop request whose reply carries the sent and received totals; both are stored as
     * strings before onVProxySuccess, so the getters reflect the last successful stop.
     */
    public void stop(final VProxyListener vProxyListener) {
        String url = vproxyStopRequest();
        Log.i(TAG + ":vtest_stop", "vtest request is " + url);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":vtest_stop", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            VProxy.this.vproxySent = jsonObject.getString("vtest_sent_kb");
                            VProxy.this.vproxyReceived = jsonObject.getString("vtest_received_kb");
                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    /**
     * Same vtest_stop URL as stop, for when no result is wanted; no fields are updated and no
     * listener is told of failures.
     */
    public void stopAndIgnore() {
        String url = vproxyStopRequest();
        Log.i(TAG + ":vtest_stop", "request is " + url + ", sending but ignoring response");

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                // Ignored, but closed so its connection goes back to the pool.
                response.close();
            }

            @Override public void onFailure(Call call, IOException err) {
                // Ignore.
            }
        });
    }

    /**
     * Shared by stop and stopAndIgnore so both address the same id.
     */
    private String vproxyStopRequest() {
        return buildHost() + "/vproxy?action=vtest_stop&id=" + guid;
    }

    /**
     * Sends contents to the visit_remote_log action inside the URL; the whole URL, contents
     * included, goes to the info log.
     */
    public void remoteLog(final VProxyListener vProxyListener, String contents) {
        String url = vproxyRemoteLogRequest(contents);
        Log.i(TAG + ":visit_remote_log", "visit_remote_log is " + url);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":visit_remote_log", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    private String vproxyRemoteLogRequest(String contents) {
        // contents is appended right after the GUID with no separator or encoding added, so the
        // caller must pass ready-made query text.
        return buildHost() + "/vproxy?action=visit_remote_log&id=" + guid + contents;
    }

    /**
     * Same as login(code, false).
     */
    public void login(String code) {
        login(code, false);
    }

    /**
     * Uses neither OkHttp nor a listener: the finished URL and the force flag go to VProxyService
     * in an Intent, and no reply is handled here.
     */
    public void login(String code, boolean force) {
        String url = vproxyLoginRequest(code);
        // The auth code is left out of the log.
        Log.i(TAG + ":visit_login", "remote login request to " + buildHost());

        Intent intent = new Intent(activity, VProxyService.class);
        intent.putExtra(VProxyService.URL, url);
        intent.putExtra(VProxyService.FORCE, force);
        activity.startService(intent);
    }

    /**
     * Carries the auth code in the query string, which is why only the base host is logged;
     * long_poll=1 is always the last parameter.
     */
    private String vproxyLoginRequest(String code) {
        return buildHost() +
            "/vproxy?action=visit_login" +
            "&id=" + guid +
            "&auth_code=" + code +
            DeviceInfo.urlEncode() +
            "&long_poll=1";
    }

    /**
     * Reports the visit's audio and video stunned endpoints with its csn; the reply is passed
     * through on success.
     */
    public void sendPorts(final VProxyListener vProxyListener, VideoVisit videoVisit) {
        String url = vproxySendPortsRequest(videoVisit);
        Log.i(TAG + ":remote_ports", "visit_remote_ports request is " + url);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":remote_ports", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    private String vproxySendPortsRequest(VideoVisit videoVisit) {
        // Example: audio at <ip>:50000 and video at <ip>:50002 give
        // &ahost0=<ip>:50000&vhost0=<ip>:50002 after the csn. The visit, its audio and its video
        // must be non-null.
        return buildHost() +
            "/vproxy?action=visit_remote_ports" +
            "&id=" + guid +
            "&csn=" + videoVisit.getCsn() +
            "&ahost0=" + videoVisit.getAudio().getStunnedIp() + ":" + videoVisit.getAudio().getStunnedPort() +
            "&vhost0=" + videoVisit.getVideo().getStunnedIp() + ":" + videoVisit.getVideo().getStunnedPort();
    }

    /**
     * visit_end request for the visit's csn; unlike most calls it logs no request line before
     * sending.
     */
    public void visitEnd(final VProxyListener vProxyListener, VideoVisit videoVisit) {
        String vproxyVisitEnd = vproxyVisitEnd(videoVisit);

        Request request = createRequest().url(vproxyVisitEnd).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":visit_end", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    private String vproxyVisitEnd(VideoVisit videoVisit) {
        return buildHost() + "/vproxy?action=visit_end" + "&id=" + guid + "&csn=" + videoVisit.getCsn();
    }

    /**
     * Fetches visit_rules for the visit's csn and hands the whole reply to the listener.
     */
    public void getRules(final VProxyListener vProxyListener, VideoVisit videoVisit) {
        String url = vproxyGetRules(videoVisit);

        Request request = createRequest().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();

                    if (body != null) {
                        String bodyStr = body.string();

                        try {
                            JSONObject jsonObject = new JSONObject(bodyStr);
                            Log.d(TAG + ":visit_rules", "Response is " + jsonObject.toString(JSON_INDENT));

                            int rc = getReturnCode(jsonObject);
                            if (rc != 0) {
                                onError(vProxyListener, rc);
                                return;
                            }

                            onSuccess(vProxyListener, jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                            onError(vProxyListener);
                            throw new IOException("Invalid JSON: " + bodyStr);
                        }
                    } else {
                        onError(vProxyListener);
                        throw new IOException("Unexpected response: " + response);
                    }
                } else {
                    onError(vProxyListener);
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }
            }

            @Override public void onFailure(Call call, IOException err) {
                onError(vProxyListener);
            }
        });
    }

    /**
     * Every request starts here so each carries the same User-Agent header; with no method or body
     * set, all are GETs.
     */
    private Request.Builder createRequest() {
        return new Request.Builder().header(HEADER_AGENT, USER_AGENT);
    }

    /**
     * Posts success to the UI thread; activity must be non-null when this runs.
     */
    private void onSuccess(final VProxyListener listener, final JSONObject jsonObject) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                listener.onVProxySuccess(jsonObject);
            }
        });
    }

    /**
     * Used when the server answered with a non-zero return_code, or -1 when it could not be read.
     */
    private void onError(final VProxyListener listener, final int rc) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                listener.onVProxyError(rc);
            }
        });
    }

    /**
     * Used for transport failures, non-2xx statuses, null bodies and unparseable JSON, where there
     * is no server code.
     */
    private void onError(final VProxyListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                listener.onVProxyError();
            }
        });
    }

    /**
     * Only the csn is sent; no id parameter is added, unlike the other requests.
     */
    private String vproxyGetRules(VideoVisit videoVisit) {
        return buildHost() + "/vproxy?action=visit_rules&csn=" + videoVisit.getCsn();
    }

    /**
     * Omits guid and activity; echo and stop fields print as empty or null until a reply fills
     * them.
     */
    @Override public String toString() {
        return "VProxy{" +
            "url=" + vproxyUrl +
            ",port=" + port +
            ",protocol=" + protocol +
            ",clientIp=" + clientIp +
            ",echoAudioPort=" + echoAudioPort +
            ",echoVideoPort=" + echoVideoPort +
            ",vproxySent=" + vproxySent +
            ",vproxyReceived=" + vproxyReceived +
            ",uploadPort=" + uploadPort +
            "}";
    }

    /**
     * Later callbacks and login post to this Activity instead of the previous one.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getEchoAudioPort() {
        return echoAudioPort;
    }

    public String getEchoVideoPort() {
        return echoVideoPort;
    }

    public String getVProxySent() {
        return vproxySent;
    }

    public String getVProxyReceived() {
        return vproxyReceived;
    }

    public int getUploadPort() {
        return uploadPort;
    }

    public String getUrl() {
        return vproxyUrl;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets the default port for the scheme: exactly "https" gives 443, anything else (including
     * "HTTPS") gives 5001. Calling it again resets the port, so setPort must come after it;
     * protocol must be non-null.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;

        if (protocol.equals("https")) {
            port = 443;
        } else {
            port = 5001;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Overrides the port chosen by setProtocol; lost if setProtocol is called afterwards.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Required by Parcelable; rebuilds through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<VProxy> CREATOR = new Parcelable.Creator<VProxy>() {
        public VProxy createFromParcel(Parcel in) {
            return new VProxy(in);
        }

        public VProxy[] newArray(int size) {
            return new VProxy[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * misreads the data. activity, the echo and stop results and uploadPort are not restored.
     */
    protected VProxy(Parcel in) {
        vproxyUrl = in.readString();
        protocol = in.readString();
        port = in.readInt();
        clientIp = in.readString();
        guid = in.readString();
    }

    /**
     * Writes only connection settings and the GUID.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vproxyUrl);
        dest.writeString(protocol);
        dest.writeInt(port);
        dest.writeString(clientIp);
        dest.writeString(guid);
    }

    /**
     * No file descriptors are parcelled, so no flags are reported.
     */
    @Override public int describeContents() {
        return 0;
    }
}
