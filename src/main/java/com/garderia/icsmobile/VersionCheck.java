/*
 * Asks a remote JSON endpoint whether a newer build exists and, if one does, shows an update
 * dialog on the given activity. check sends an asynchronous GET with a fixed User-Agent. The
 * callback runs off the main thread: it reads current_version, records success in the static
 * checked flag and posts the dialog to the UI thread. Until one response parses, each call to
 * check sends a new request.
 */
package com.garderia.icsmobile;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.garderia.icsmobile.ui.dialog.VersionUpdateDialog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck
{
    private static final String TAG = "VersionCheck";

    private static final String VERSION_URL = "http://www.visitapp.example/version/android.json";
    private static final String USER_AGENT = "ICSVisitor/1.0";
    private static final String HEADER_AGENT = "User-Agent";
    private static final int JSON_INDENT = 2;


    /**
     * Shared by all calls. Connect, write and read each time out after 10 seconds, and cookies go
     * through OnlineCookieManager.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .writeTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .cookieJar(new OnlineCookieManager())
            .build();

    /**
     * Set only once a response body parses and holds an integer current_version. A failed or
     * unparsable attempt leaves it false, so a later check tries again.
     */
    private static boolean checked = false;

    public static void check(final AppCompatActivity activity) {
        if( !checked ) {
            final Request request = new Request.Builder()
                    .header(HEADER_AGENT, USER_AGENT)
                    .url(VERSION_URL)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if( response.isSuccessful() ) {
                        final ResponseBody body = response.body();
                        if( body != null ) {
                            final String json = body.string();
                            JSONObject object;
                            try {
                                object = new JSONObject(json);
                                Log.i(TAG, "VersionCheck response: " + object.toString(JSON_INDENT));
                                // getInt throws JSONException when the key is missing or not a
                                // number, which skips setting checked and ends in the IOException
                                // below.
                                int current = object.getInt("current_version");
                                checked = true;
                                // The dialog appears only when the server value is strictly
                                // greater than this version code.
                                if( current > BuildConfig.VERSION_CODE ) {
                                    // Dialog work must happen on the main thread, and this
                                    // callback runs on the HTTP client's worker thread.
                                    activity.runOnUiThread(new Runnable()
                                    {
                                         @Override
                                         public void run() {
                                             VersionUpdateDialog dialog = new VersionUpdateDialog();
                                             dialog.show(activity.getSupportFragmentManager(), null);
                                         }
                                    });
                                }
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "Unable to parse JSON response");
                                throw new IOException("Invalid JSON: " + json);
                            }
                        }
                    }
                    // Reached for a non-2xx status or a null body, because the JSON branch above
                    // either returns or throws first.
                    Log.e(TAG, "Unable to get version check");
                    response.close();
                    throw new IOException("Unexpected response: " + response);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Unable to get version check");
                }
            });
        }
    }
}
