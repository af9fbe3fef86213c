/*
 * Receives broadcasts carrying a JSON string under VProxyService.MESSAGE and turns each into at
 * most one Listener callback. A message with a non-zero return_code goes to onError; otherwise its
 * "action" value picks the callback. setListener must be called before any broadcast arrives,
 * since onReceive uses the listener without a null check.
 */
package com.garderia.icsmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPollReceiver extends BroadcastReceiver {

    private static final String TAG = "LongPollReceiver";
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onVisitInfo(JSONObject visitInfo);
        void onTextOverlay(JSONObject overlay);
        void onVisitStart(JSONObject visit);
        void onVisitStop(JSONObject visit);
        void onVerifyStop();
        void onError(JSONObject error);
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        String jsonString = intent.getStringExtra(VProxyService.MESSAGE);

        try {
            JSONObject response = new JSONObject(jsonString);
            // Messages without a return_code go straight to action dispatch; a code of 0 is
            // treated the same way.
            if (maybeParseReturnCode(response)) {
                int returnCode = response.getInt("return_code");
                if (returnCode != 0) {
                    Log.i(TAG,"got an error, JSON is " + response.toString(2));
                    listener.onError(response);
                    return;
                }
            }

            // A message lacking "action" throws here and ends in the catch below with no callback
            // at all.
            action = response.getString("action");
            Log.i(TAG, "action is " + action);
            // Example: {"return_code":0,"action":"visit_start"} reaches onVisitStart; verify_stop
            // passes no payload, and unknown actions are only logged.
            switch (action) {
                case "visit_info":
                    listener.onVisitInfo(response);
                    break;
                case "overlay_text":
                    listener.onTextOverlay(response);
                    break;
                case "visit_stop":
                    listener.onVisitStop(response);
                    break;
                case "visit_start":
                    listener.onVisitStart(response);
                    break;
                case "verify_stop":
                    listener.onVerifyStop();
                    break;
                default:
                    Log.i(TAG, "unhandled VProxyService action " + action);
            }

        } catch (JSONException e) {
            Log.e(TAG, "not able parse JSON response", e);
        }
    }

    /**
     * Only tests whether return_code can be read as an int; the caller reads the value again.
     * org.json also coerces numeric strings such as "3", so those count as present.
     */
    private boolean maybeParseReturnCode(JSONObject response) {
        try {
            response.getInt("return_code");
            return true;
        } catch (JSONException e) {
            Log.i(TAG, "response doesn't have a return code");
            return false;
        }
    }
}
