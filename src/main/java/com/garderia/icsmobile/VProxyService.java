package com.garderia.icsmobile;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one long-lived HTTP connection open on a background thread and turns each chunk read from
 * it into a local broadcast: chunks starting with '{' go out as LONG_POLL messages, anything else
 * as a HEARTBEAT.
 */
public class VProxyService extends Service
{
    /**
     * The names below append directly to this with no separator, e.g.
     * "com.garderia.icsmobile.VProxyServiceURL".
     */
    private static final String CLASS_NAME = VProxyService.class.getCanonicalName();
    private static final String TAG = CLASS_NAME;

    public static int HEARTBEAT_INTERVAL = 5;

    public static final String URL = CLASS_NAME + "URL";
    public static final String FORCE = CLASS_NAME + "FORCE";
    public static final String LONG_POLL = CLASS_NAME + "LONG_POLL";
    public static final String HEARTBEAT = CLASS_NAME + "HEARTBEAT";
    public static final String MESSAGE = CLASS_NAME + "JSON";

    public static final String TEXT_OVERLAY = "overlay_text";
    public static final String DISPLAY_TEXT = "text";
    public static final String SECONDS = "seconds";

    public static final String ACTION = "action";
    public static final String VISIT_START = "visit_start";
    public static final String VISIT_STOP = "visit_stop";
    public static final String VERIFY_STOP = "verify_stop";
    public static final String VISIT_VERIFICATION = "verify_visitor";

    public static final String VISIT_DELAY = "start_delay";
    public static final String VISIT_DURATION = "duration";

    public static final String VISIT_END_REASON = "reason";

    public static final String VISIT_INFO = "visit_info";

    public static final String VISIT_AGENCY_NAME = "agency_name";
    public static final String VISIT_AGENCY_ID = "agency_id";
    public static final String VISIT_INMATE = "inmate_name";
    public static final String VISIT_INMATE_ID = "inmate_id";

    public static final String VISIT_AUDIO_HOST = "audio_host";
    public static final String VISIT_VIDEO_HOST = "video_host";

    public static final String VISIT_CSN = "csn";

    private String request;
    private boolean force;
    private byte[] buffer;
    private boolean keepRunning;
    private Thread longPoll;
    private volatile URLConnection connection;
    private URL url;


    @Override
    public void onCreate() {
        super.onCreate();
        buffer = new byte[1024];
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // This only clears the flag; the poll thread exits and closes the stream after its next
        // read returns.
        keepRunning = false;
        Log.d(TAG, "onDestroy called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Bundle extras = intent.getExtras();
        if( extras != null ) {
            request = extras.getString(URL);
            force = extras.getBoolean(FORCE);
            if( request != null ) {
                Log.d(TAG, "url is " + request);
            }
        }
        // This is set on every start command, so a start that arrives before the running thread's
        // next read cancels a pending stop.
        keepRunning = true;
        //Set up the long poll thread if there isn't one yet or if a new one is forced
        if( longPoll != null && longPoll.isAlive() && !force ) {
            Log.d(TAG, "thread already running; not starting a new one");
        } else {
            // A forced start replaces a running poll: closing its connection ends its read
            if (longPoll != null && longPoll.isAlive() && connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            //start a long poll
            longPoll = new Thread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        url = new URL(request);
                        connection = url.openConnection();
                        final InputStream in = new DataInputStream(connection.getInputStream());
                        // Each read writes into the same 1024-byte buffer from index 0; only the
                        // bytes it read count. A message cut off at the end of a read is kept in
                        // pending and goes on with the next read.
                        String pending = "";
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            String stringBuffer = pending + new String(buffer, 0, count);
                            //make sure we should keep going
                            if (!keepRunning) {
                                Log.i(TAG, "closing connection to VProxy");
                                in.close();
                                break;
                            }

                            //if the buffer starts with a curly bracket, it means its the beginning of a json string
                            if (stringBuffer.trim().startsWith("{")) {
                                Log.d(TAG, "buffer is " + stringBuffer);
                                //split up multiple messages jammed in this buffer
                                List<String> splitBuffer = splitMessages(stringBuffer);
                                pending = splitBuffer.remove(splitBuffer.size() - 1);
                                for (String str : splitBuffer) {
                                    sendMessage(str);
                                }
                            } else {
                                // Any chunk not starting with '{', including whitespace-only data,
                                // counts as a heartbeat.
                                Log.d(TAG, "Heartbeat...thump thump");
                                sendHeartbeat();
                            }
                        }
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "url is junk");
                        Log.e(TAG, e.toString(), e);
                    } catch (IOException e) {
                        Log.d(TAG, "failed to open connection");
                        Log.e(TAG, e.toString(), e);
                    }
                }
            });

            longPoll.start();
        }

        // If the process is killed, the system does not restart this service; polling resumes only
        // on a new start command.
        return Service.START_NOT_STICKY;
    }

    /**
     * Cuts text into the whole JSON objects it holds, in order, then adds what follows the last
     * of them: the start of a message that the next read goes on with, or "" when only blanks are
     * left. Braces inside strings are not counted.
     */
    private static List<String> splitMessages(String text) {
        List<String> messages = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth <= 0) {
                messages.add(text.substring(start, i + 1));
                start = i + 1;
                depth = 0;
            }
        }
        String rest = text.substring(start);
        messages.add(rest.trim().isEmpty() ? "" : rest);
        return messages;
    }

    private void sendHeartbeat()
    {
        final Intent result = new Intent(HEARTBEAT);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void sendMessage(String message)
    {
        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            Log.e(TAG, "got bad json " + message, e);
            return;
        }

        //Grab action if it exists
        String action = null;
        try {
            // When the key is absent, action stays null and the message is still broadcast.
            action = json.getString(ACTION);
        } catch (JSONException e) {
            Log.w(TAG, "no action found " + message);
        }

        //Check for visit_stop
        if( action != null && action.equals(VProxyService.VISIT_STOP) ) {
            Log.d(TAG, "got visit_stop, setting keepRunning to false");
            keepRunning = false;
        }

        Log.i(TAG, "Sending message " + action);
        //Send the message
        final Intent result = new Intent(LONG_POLL);
        // The raw JSON text is passed, not the parsed object, so receivers parse it again.
        result.putExtra(MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
